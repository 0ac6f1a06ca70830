/*
 * Builds an editable table field: a header row of column labels, then one row per entry in the
 * config's uuid rows, with each cell an EditText registered in fieldLinker under its uuid string.
 * getView builds the views and then calls loadData, which fills cells from a Bundle string saved
 * under the field's uuid, or else from the passed value. getJSON rebuilds myValue from the current
 * text of every registered cell, and getString serializes that result. fieldLinker is filled only
 * in getView, so loading and reading cells depend on getView having run first.
 */
package org.garreza.models

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import org.json.JSONArray
import org.json.JSONObject
import org.garreza.R
import org.garreza.pixelsToDps
import java.util.HashMap

/**
 * Grid Field
 */
@Serializable
@SerialName("grid")
open class FieldGrid : Field() {
    private val TAG = "FieldGrid"

    @Transient
    override var fieldType: String = "grid"

    /**
     * Expected to hold "uuids" (an array of uuid arrays, one per row), "rowHeaders" and
     * "colHeaders"; each is read back through its JSON text.
     */
    var config: MutableMap<String, JsonElement> = mutableMapOf()

    /**
     * Neither transient member is serialized; both are rebuilt at runtime from the views and the
     * loaded value.
     */
    @Transient var myValue: JSONObject = JSONObject()
    @Transient var fieldLinker:HashMap<String, EditText> = hashMapOf()

    override fun getView(viewGroup: ViewGroup, savedState: Bundle?, value: Any?): View {
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val fieldView = inflater.inflate(R.layout.field_grid, viewGroup, false)

        val gridFieldLayout = fieldView.findViewById<LinearLayout>(R.id.field_grid_ll)
        val tableLayout = gridFieldLayout.findViewById<TableLayout>(R.id.table_layout)
        val fieldTitle = gridFieldLayout.findViewById<TextView>(R.id.tv_field_title_text)
        fieldTitle.text = this.label

        val uuids = JSONArray(config["uuids"].toString())
        val rowHeaders = JSONArray(config["rowHeaders"].toString())
        val colHeaders = JSONArray(config["colHeaders"].toString())


        // With no uuid rows, the view is returned with only its title set, so no table rows are
        // added and no description is attached.
        if (uuids.length() == 0) {
            Log.w(TAG, "got no uuid rows for grid")
            return fieldView
        }

        val startWidth = pixelsToDps(50)
        val minWidth = pixelsToDps(50)

        // Add Header Row
        val headerRow = TableRow(viewGroup.context)
        // The weight gives one share per column plus one for the row-header column, so 3 column
        // headers give a weight of 4.
        headerRow.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.MATCH_PARENT,
            (colHeaders.length() + 1).toFloat()
        )
        tableLayout.addView(headerRow)

        // Upper Left Corner
        val upperLeftCorner = TextView(viewGroup.context)
        upperLeftCorner.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        upperLeftCorner.minWidth = startWidth
        headerRow.addView(upperLeftCorner)

        // Add Column headers
        for(c: Int in 0 until colHeaders.length()){
            val view = TextView(viewGroup.context)
            view.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
            view.minWidth = minWidth
            view.text = colHeaders.get(c).toString()
            headerRow.addView(view)
        }


        // Add Data Rows
        for(r: Int in 0 until uuids.length()){

            val dataRow = TableRow(viewGroup.context)
            dataRow.layoutParams = TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT,
                1f
            )
            tableLayout.addView(dataRow)

            // add row header
            val rowHeader = TextView(viewGroup.context)
            rowHeader.layoutParams = TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT,
                1f
            )
            // Row headers are looked up by the row's index, so rowHeaders needs at least as many
            // entries as uuids; JSONArray.get throws JSONException otherwise.
            rowHeader.text = rowHeaders.get(r).toString()
            rowHeader.minWidth = startWidth
            dataRow.addView(rowHeader)

            // add uuid rows
            val uuidRow = uuids.getJSONArray(r)

            // The cell count comes from this row's own uuid array, not from colHeaders, so rows
            // may differ in length.
            for(c: Int in 0 until uuidRow.length()){
                val editText = EditText(viewGroup.context)

                editText.layoutParams = TableRow.LayoutParams(
                    0,
                    TableRow.LayoutParams.WRAP_CONTENT,
                    1f
                )
                editText.minWidth = minWidth
                dataRow.addView(editText)
                // If a uuid repeats, the later EditText replaces the earlier one in the map, and
                // only that later cell is filled and read.
                fieldLinker[uuidRow.get(c).toString()] = editText
            }
        }

        // Autofill Grid
        loadData(savedState, value)


        // Attach description
        attachDescription(gridFieldLayout)

        return fieldView
    }

    /**
     * Load data into the grid
     */
    fun loadData(savedState: Bundle?, value: Any?){
        // A saved Bundle string takes precedence over the passed value.
        val jsonString = savedState?.getString(this.uuid)
        if(jsonString != null) {
            this.myValue = JSONObject(jsonString)
        } else {
            if (value != null) {
                // The value must be a JSONObject or the cast throws; if both sources are null,
                // myValue keeps its previous contents.
                this.myValue = value as JSONObject
            }
        }
        for (key in myValue.keys()) {
            // Keys that have no matching cell are skipped.
            val textView = fieldLinker[key] ?: continue
            textView.setText(myValue[key].toString())
        }
    }

    /**
     * This returns this field as a string.
     * @return json object of form {"uuid1":"val", "uuid2":"val", ...}
     */
    override fun getString(): String {
        return getJSON().toString()
    }

    override fun getJSON(): JSONObject {
        // A fresh object drops keys from earlier loads, so the result holds exactly the keys of
        // fieldLinker.
        myValue = JSONObject()
        for(key in fieldLinker.keys){
            // The non-null assertion holds because each key comes from the map's own key set.
            val editText = fieldLinker[key]!!
            myValue.put(key, editText.text)
        }
        return myValue
    }
}
