/*
 * Room entity whose only column, uuid, is the Syncables primary key.
 */
package org.garreza.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Syncables")
data class Syncable(
    @PrimaryKey val uuid: String
)
