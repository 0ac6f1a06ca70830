/*
 * Room table of tokens, each token its own primary key.
 */
package org.garreza.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class GarreZaToken(
    @PrimaryKey val token: String
)
