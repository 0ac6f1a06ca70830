/*
 * Converts a survey's page list to JSON text and back with surveyJson, so Room can keep it in one
 * column.
 */
package org.garreza.models

import androidx.room.TypeConverter
import kotlinx.serialization.encodeToString

/**
 * Room keeps a survey's pages in the same JSON as the downloaded survey.
 */
class Converters {
    @TypeConverter
    fun pagesToString(pages: List<Page>): String = surveyJson.encodeToString(pages)

    @TypeConverter
    fun stringToPages(value: String): List<Page> = surveyJson.decodeFromString(value)
}
