/*
 * Describes a survey as both a Room row in the Surveys table and a kotlinx-serializable object
 * whose pages hold the fields. The helper methods walk pages and then fields in list order,
 * stopping at the first match.
 */
package org.garreza.models

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable
import org.jetbrains.anko.alert

@Serializable
@Entity(tableName = "Surveys")
data class Survey(
    @PrimaryKey var uuid: String = "",
    var code: String = "",
    @ColumnInfo(name = "name") var label: String = "",
    var json: String = "",
    var pages: List<Page> = ArrayList()
) {
    /**
     * Declared in the body, so these are left out of the data-class equals, hashCode and copy.
     */
    var id: Long? = null
    @ColumnInfo(name = "is_deleted") var isDeleted: Boolean = false

    /**
     * Returns the uuid of the first field typed "gps", or null if no page has one.
     */
    fun getGPSFieldUUID(): String? {
        pages.forEach { page ->
            page.fields.forEach { field ->
                if (field.fieldType == "gps") {
                    return field.uuid
                }
            }
        }
        return null
    }

    /**
     * Stops at the first required field left empty, alerts its label and focuses its view if one
     * is attached.
     */
    fun hasAllRequiredFields(context: Context): Boolean {
        pages.forEach { page ->
            page.fields.forEach { field ->
                val string = field.getString()
                // An empty JSON array also counts as unanswered.
                val isEmpty = string == "" || string == "[]"
                if (field.required && isEmpty) {
                    context.alert(
                        message =
                        "Field '${field.label}' cannot be empty."
                    ).show()
                    field.valueView?.requestFocus()
                    return false
                }
            }
        }
        return true
    }
}
