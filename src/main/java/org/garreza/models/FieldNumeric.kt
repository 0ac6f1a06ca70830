package org.garreza.models

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.garreza.R

@Serializable
@SerialName("numeric")
open class FieldNumeric: Field() {
    /**
     * Excluded from serialization; only getString fills it.
     */
    @Transient
    var myValue: String = ""
    @Transient override var fieldType = "numeric"
    override fun getView(viewGroup: ViewGroup, savedInstanceState: Bundle?, value: Any?): View {

        /** Field consists of a linear layout to hold the field, and a description field (text view) that
         * can be hidden or unhidden by the user
         */
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // this is a linear layout
        val view = inflater.inflate(R.layout.field_numeric, viewGroup, false)

        // this is a linearlayout that has the "name" view within it (but not the description)
        val nameView = view.findViewById<LinearLayout>(R.id.field_text_ll)
        nameView.findViewById<TextView>(R.id.label).text = this.label

        val valueView = nameView.findViewById<TextView>(R.id.value)

        // Saved instance state wins over the passed value, so a restored screen shows what the
        // user last typed, keyed by this field's uuid.
        if (savedInstanceState != null)
            valueView.text = savedInstanceState.getString(uuid)
        else if (value != null) {
            // Any non-null value that is not a String throws ClassCastException.
            valueView.text = value as String
        }

        this.valueView = valueView

        attachDescription(nameView)
        return view
    }

    override fun getString(): String {
        // Throws ClassCastException unless R.id.value in field_numeric is an EditText; getView
        // must run first so valueView is set.
        myValue = (valueView as EditText).text.toString()
        return myValue
    }

    override fun getJSON(): String {
        // The raw typed text is returned as is.
        return getString()
    }
}
