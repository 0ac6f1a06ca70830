/*
 * Builds the contents of a Google Maps marker info window that shows one survey result as a
 * two-column table of field labels and values. The map calls getInfoContents, which hands off to
 * renderWindowText. That method finds the marker's Result by marker id, parses its value as a JSON
 * object keyed by field uuid, and walks the survey's pages, asking getViewFromFieldValue for each
 * field's value view. A new view tree is inflated on every call.
 */
package org.garreza

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import java.io.File

import org.json.JSONObject
import org.garreza.models.Field
import org.garreza.models.Result
import org.garreza.models.Survey

class ResultMapInfoWindow(context: Context, markerResultLookup: Map<String, Result>, survey: Survey) : GoogleMap.InfoWindowAdapter {

    var mContext = context
    var markerResultLookup = markerResultLookup
    var survey = survey
    val TAG = "ResultMapInfoWondow"

    private fun renderWindowText(marker: Marker): View {
        var inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view = inflater.inflate(R.layout.result_map_info, null)

        var layout: TableLayout = view.findViewById(R.id.mapResultsTable)
        layout.removeAllViews()

        // The marker's id must be a key of markerResultLookup, or the !! below throws.
        val result = markerResultLookup[marker.id]
        Log.i(TAG, "load marker id ${marker.id}")

        var resultObject = JSONObject(result!!.value)

        for (page in survey.pages) {
            // Thin grey separator line above each page's fields
            var row = TableRow(mContext)
            var sep = View(mContext)
            sep.setBackgroundColor(Color.GRAY)
            row.addView(sep)
            row.minimumHeight = 20
            var lparams: TableRow.LayoutParams = (sep.layoutParams as TableRow.LayoutParams)
            // Span 2 stretches the line across both the label and value columns. The cast above
            // only works because addView has already given sep TableRow layout params.
            lparams.span = 2
            lparams.height = 1
            lparams.topMargin = 10

            sep.layoutParams = lparams
            layout.addView(row, TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            for (field in page.fields) {
                // Fields of these two types get no row at all.
                if (field.fieldType == "gps" || field.fieldType == "grid") {
                    continue
                }
                var row = TableRow(mContext)
                var label = field.label
                // Labels over 15 characters are cut, so a 20-character label shows as its first 15
                // plus "...", 18 characters before the colon.
                if (field.label.length > 15)
                    label = "${field.label.substring(0, 15)}..."
                var tv_lbl = TextView(mContext)
                tv_lbl.text = "${label}:"
                row.addView(tv_lbl)

                row.addView(getViewFromFieldValue(field, resultObject))
                layout.addView(row, TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
        }

        return view
    }

    private fun getViewFromFieldValue(field: Field, resultObject: JSONObject): View {
        if (field.fieldType == "mchoice") {
            var tv = TextView(mContext)
            // Multiple-choice answers are stored as a JSON array and shown joined by
            // joinToString's default ", " separator.
            val farray = resultObject.getJSONArray(field.uuid)
            tv.text = farray.getArrayFromJSONArray().joinToString()

            return tv
        }
        else if (field.fieldType == "photo") {
            var ll = LinearLayout(mContext)
            ll.orientation = LinearLayout.HORIZONTAL

            val farray = resultObject.getJSONArray(field.uuid)
            for (i in 0 until farray.length()) {
                val filepath = farray.getString(i)

                var iv = ImageView(mContext)
                ll.addView(iv)

                // The ImageView is added to ll first so that it holds LinearLayout params, which
                // this cast to MarginLayoutParams relies on.
                var ivparams = iv.layoutParams as ViewGroup.MarginLayoutParams
                ivparams.setMargins(10, 10, 10, 10)
                ivparams.width = 650.dpsToPixels()
                ivparams.height = 650.dpsToPixels()

                val file = File(getFilesDir(mContext), filepath)
                var options = BitmapFactory.Options().apply {
                    // Decodes at one eighth of each dimension, so a 4000x3000 photo becomes
                    // 500x375, with 64 times fewer pixels.
                    inSampleSize = 8
                    inPurgeable = true
                    inInputShareable = true
                    inTempStorage = ByteArray(8 * 1024)
                }
                var bimg = BitmapFactory.decodeFile(file.absolutePath, options)
                iv.setImageBitmap(bimg)
            }

            return ll
        }
        else {
            var tv = TextView(mContext)
            // Any other type is read as a string, and getString throws JSONException when the uuid
            // key is absent.
            tv.text = resultObject.getString(field.uuid)

            return tv
        }
    }

    override fun getInfoWindow(marker: Marker): View? {
        // Returning null keeps the map's default window frame and makes it call getInfoContents
        // for the body.
        return null
    }

    override fun getInfoContents(marker: Marker): View? {
        return renderWindowText(marker)
    }
}
