/*
 * Provides a serializable form field where the user picks one string from a fixed options list.
 * getView builds the row, loads the current value from saved state or the passed value, and wires
 * a button to a single-choice dialog. The chosen string lives in myValue, which the dialog updates
 * and which getString and getJSON return.
 */
package org.garreza.models

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.garreza.R

@Suppress("DEPRECATION")
@Serializable
@SerialName("choice")
class FieldChoice : Field() {
    @Transient override var fieldType = "choice"

    var options: List<String> = listOf()


    /**
     * Display-only placeholder for a blank value; the code never assigns it to myValue.
     */
    val BLANK_VALUE = "(blank)"
    @Transient var myValue = ""

    override fun getView(viewGroup: ViewGroup, savedInstanceState: Bundle?, value: Any?): View {
        var ctx = viewGroup.context
        var inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view = inflater.inflate(R.layout.field_choice, viewGroup, false)
        var ll = view.findViewById<LinearLayout>(R.id.field_choice_ll)

        ll.findViewById<TextView>(R.id.field_choice_field).text = label
        val valueTextView = ll.findViewById<TextView>(R.id.choice_value)

        if (savedInstanceState != null) {
            // Saved state wins over the passed value; the bundle must hold a string under this
            // field's uuid.
            myValue = savedInstanceState.getString(uuid)!!
            valueTextView.text = if(myValue.isNotBlank()) myValue else BLANK_VALUE
        } else if (value != null) {
            myValue = value as String
            valueTextView.text = if(myValue.isNotBlank()) myValue else BLANK_VALUE

        }
        // Covers the case where neither source is given and myValue is still empty.
        if(myValue == "") valueTextView.text = BLANK_VALUE
        ll.findViewById<FloatingActionButton>(R.id.button).setOnClickListener {
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle(label)
            val opt = options.toTypedArray()
            // indexOf gives -1 when myValue is not among the options, so the dialog opens with
            // nothing checked.
            builder.setSingleChoiceItems(opt, opt.indexOf(myValue)) { dialog: DialogInterface, i: Int ->
                valueTextView.text = opt[i]
                myValue = opt[i]
                dialog.dismiss()
            }
            builder.setNeutralButton("Close") { d, _ ->
                d.cancel()
            }
            val alert = builder.create()
            alert.show()
        }
        attachDescription(ll)
        return view
    }

    /**
     * Returns the raw choice, an empty string rather than the placeholder when nothing is picked.
     */
    override fun getString(): String = myValue

    override fun getJSON(): String = myValue

    companion object {}
}
