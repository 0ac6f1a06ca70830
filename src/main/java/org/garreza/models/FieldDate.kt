/*
 * Builds the on-screen control for a serializable date field: a title, a value label and a button
 * that opens a date picker. The chosen date is kept in myValue as a yyyy-MM-dd string, and getJSON
 * and getString both return that string. getView restores myValue from saved state or the passed
 * value only while it is still empty. The button parses myValue back into the picker's start date.
 * The picker's set and Clear actions update both myValue and the label.
 */
package org.garreza.models

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.garreza.R

@Serializable
@SerialName("date")
open class FieldDate : Field() {

    /**
     * Transient keeps myValue out of serialization, so it lives only in memory.
     */
    @Transient
    var myValue = ""

    val BLANK_VALUE = "(blank)"

    override fun getJSON(): String { return myValue }

    @Transient override var fieldType = "date"

    @SuppressLint("SetTextI18n")
    override fun getView(viewGroup: ViewGroup,
                         savedInstanceState: Bundle?, value: Any?): View {

        val inflater = viewGroup.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dateView = inflater.inflate(R.layout.field_date, viewGroup, false)
        val dateLayout = dateView.findViewById<LinearLayout>(R.id.field_date_ll)
        val fieldTitle = dateLayout.findViewById<TextView>(R.id.field_title)
        fieldTitle.text = label
        val valueView = dateLayout.findViewById<TextView>(R.id.date_value)
        valueView.text = BLANK_VALUE

        val dateSetListener =
            DatePickerDialog.OnDateSetListener { _, year, month, day ->

                val cal = Calendar.getInstance()
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DAY_OF_MONTH, day)
                // Calendar months are zero based but "MM" prints 1 to 12, so month 2 and day 5
                // format as "...-03-05".
                val format = SimpleDateFormat("yyyy-MM-dd")
                myValue = format.format(cal.time)
                valueView.text = myValue
            }

        // Dialog starts at today's date unless a stored value overrides it
        val c = Calendar.getInstance()
        var year = c.get(Calendar.YEAR)
        var month = c.get(Calendar.MONTH)
        var day = c.get(Calendar.DAY_OF_MONTH)

        // Restoring only when empty means a date already held by this object wins when getView
        // runs again.
        if (myValue == "") {
            if (savedInstanceState != null) {
                // The !! throws if the bundle holds no string under this field's uuid.
                myValue = savedInstanceState.getString(uuid)!!
                if (myValue.isNotBlank()) {
                    valueView.text = myValue
                } else {
                    valueView.text = BLANK_VALUE
                }
            } else if (value != null) { // prepopulate with this value
                // The cast throws if value is not a String.
                myValue = value as String
                if (myValue.isNotBlank()) {
                    valueView.text = myValue
                } else {
                    valueView.text = BLANK_VALUE
                }
            }
        }

        val button = dateLayout.findViewById<FloatingActionButton>(R.id.button)
        button.setOnClickListener {

            // Do processing that we wouldn't do every time:
            if (myValue.split("-").size > 2) {
                try {
                    year = myValue.split("-")[0].toInt()
                    // Subtracting 1 turns the stored month back into the picker's zero-based
                    // index, so "03" becomes 2.
                    month = myValue.split("-")[1].toInt() - 1
                    day = myValue.split("-")[2].toInt()
                } catch (nfe: NumberFormatException) {
                    Log.w("tag", "bad number")
                }
            }

            val dialog = DatePickerDialog(viewGroup.context, dateSetListener, year, month, day)
            // Clear empties myValue, so getJSON and getString then return "".
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear") { _, _ ->
                valueView.text = BLANK_VALUE
                myValue = ""
            }
            dialog.show()
        }
        attachDescription(dateLayout)
        return dateView
    }

    override fun getString(): String {
        return myValue
    }

}
