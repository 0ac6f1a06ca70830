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
@SerialName("text")
open class FieldText: Field() {
    /**
     * Not serialized; set only when getString reads the view.
     */
    @Transient
    var myValue: String = ""
    @Transient override var fieldType: String = "text"
    override fun getView(viewGroup: ViewGroup, savedInstanceState: Bundle?, value: Any?): View {

        /** Field consists of a linear layout to hold the field, and a description field (text view) that
         * can be hidden or unhidden by the user
         */
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // this is a linear layout
        val view = inflater.inflate(R.layout.field_text, viewGroup, false)

        // this is a linearlayout that has the "name" view within it (but not the description)
        val nameView = view.findViewById<LinearLayout>(R.id.field_text_ll)
        nameView.findViewById<TextView>(R.id.label).text = this.label

        val valueView = nameView.findViewById<TextView>(R.id.value)

        // Restored state takes precedence over value; the text is read back under this field's
        // uuid.
        if (savedInstanceState != null)
            valueView.text = savedInstanceState.getString(uuid)
        else if (value != null) {
            // The value must be a String or this throws ClassCastException.
            valueView.text = value as String
        }

        this.valueView = valueView

        attachDescription(nameView)
        return view
    }

    override fun getString(): String {
        // Needs R.id.value in field_text to be an EditText and getView to have set valueView;
        // otherwise the cast fails.
        myValue = (valueView as EditText).text.toString()
        return myValue
    }

    override fun getJSON(): String {
        return getString()
    }
}
