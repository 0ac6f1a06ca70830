package org.garreza.models

import android.content.Context
import kotlinx.serialization.Serializable
import org.jetbrains.anko.alert

@Serializable
data class Survey(
    var uuid: String = "",
    var code: String = "",
    var label: String = "",
    var json: String = "",
    var pages: List<Page> = ArrayList()
) {
    /**
     * The first "gps" field in page order wins; returns null if there is none.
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
     * Stops at the first required field whose text is "" or "[]". It shows an alert naming the
     * field, focuses its view if there is one, and returns false.
     */
    fun hasAllRequiredFields(context: Context): Boolean {
        pages.forEach { page ->
            page.fields.forEach { field ->
                val string = field.string
                val isEmpty = string == "" || string == "[]" || string == "[]"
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
