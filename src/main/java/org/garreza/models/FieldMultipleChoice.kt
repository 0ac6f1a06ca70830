/*
 * Renders a multiple-choice form field: a label, a text line showing the picked options joined by
 * commas (or "(blank)" when none are picked), and a button that opens a checkbox dialog over the
 * options. The picked options are held in one JSONArray, myValue. getView seeds it from saved
 * state or the passed value, the dialog edits it as boxes are ticked, and getString and getJSON
 * hand it out.
 */
package org.garreza.models

import android.app.AlertDialog
import android.content.Context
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
import org.json.JSONArray
import org.garreza.R
import org.garreza.getArrayFromJSONArray
import org.garreza.getIndexJSONArray
import org.garreza.removeFromJSONArray

@Serializable
@SerialName("mchoice")
class FieldMultipleChoice : Field()
{
    var options: List<String> = emptyList()
    val BLANK_VALUE: String = "(blank)"

    @Transient
    var myValue: JSONArray = JSONArray()

    @Transient
    override var fieldType: String = "mchoice"

    override fun getView(viewGroup: ViewGroup , savedInstanceState: Bundle?, value: Any?): View {
        val inflater =
            viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.field_mchoice, viewGroup, false)
        val ll: LinearLayout = view.findViewById(R.id.field_mchoice_ll)

        val label_view: TextView = ll.findViewById(R.id.label)
        label_view.text = this.label
        val mchoice_text_view: TextView = ll.findViewById(R.id.choice_value)

        // Saved state wins over the passed value; it is read as JSON text stored under this
        // field's uuid.
        if (savedInstanceState != null){
            myValue = JSONArray(savedInstanceState.getString(this.uuid))
            mchoice_text_view.text = getArrayFromJSONArray(myValue).joinToString()
        } else if (value != null){
            // The passed value must already be a JSONArray, or this cast throws.
            myValue = value as JSONArray
            mchoice_text_view.text = getArrayFromJSONArray(myValue).joinToString()
        }
        // Also covers the case where neither source supplied a value.
        if (myValue.length() == 0) {mchoice_text_view.text = BLANK_VALUE } // todo: (maybe) extract string into an external file

        val button: FloatingActionButton = ll.findViewById(R.id.button)

        button.setOnClickListener {
            val context = view.context
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(this.label)

            val options_array: Array<String> = options.toTypedArray()
            // Rebuilt on every click from the current myValue, so the dialog shows earlier picks.
            val checked: BooleanArray = getCheckedArray(myValue, options_array)
            alertDialog.setMultiChoiceItems(options_array, checked) { dialog, which, isChecked ->
                if (isChecked){
                    // Appends, so myValue keeps the order of ticking rather than the order of
                    // options.
                    myValue.put(options_array.get(which))
                } else {
                    myValue = removeFromJSONArray(myValue, options_array.get(which))
                }
                if (myValue.length() == 0){
                    mchoice_text_view.text = BLANK_VALUE // todo: (maybe) extract string into an external file
                } else {
                    mchoice_text_view.text = getArrayFromJSONArray(myValue).joinToString()
                }
            }
            // Changes are already applied as boxes are ticked, so closing only dismisses the
            // dialog.
            alertDialog.setNeutralButton("Close") { dialog, which ->
                dialog.cancel()
            }
            alertDialog.create()
                .show()
        }

        attachDescription(ll)
        return view
    }

    // Marks each option that is already present in the current values.
    private fun getCheckedArray(currentValues: JSONArray, allValues: Array<String>): BooleanArray {
        // For example, options [a, b, c] with myValue ["c"] give [false, false, true].
        var checked: BooleanArray = BooleanArray(allValues.size)
        for (i in 0..allValues.size - 1) {
            if (getIndexJSONArray(currentValues, allValues[i]) != -1) {
                checked[i] = true;
            }
        }
        return checked
    }

    override fun getString(): String {return myValue.toString()}
    override fun getJSON(): JSONArray {return myValue}
}
