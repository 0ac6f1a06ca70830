/*
 * Shares one default kotlinx Json instance across the models package.
 */
package org.garreza.models

import kotlinx.serialization.json.Json

/**
 * The bare Json name refers to its companion object, the default-configured Json.
 */
val json = Json
