/*
 * Checks the demo survey's result list screen. The list tab is checked for row summaries, dates,
 * upload colours and the intents for editing and adding a result. The map tab is checked for one
 * marker per result with a GPS fix and for the marker info window. store saves results directly
 * with a fixed creation time, and demoValue builds their values, so the field uuids match the demo
 * survey.
 */
package org.garreza

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.garreza.models.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultListTest {
    private val db = freshDatabase()
    private val survey = storeSurvey(db, "aaaaaa")

    private fun store(value: String, uploaded: Boolean) =
        Result(survey_uuid = survey.uuid, value = value, uploaded = uploaded, date_created = "2026-01-05T10:30:00Z").also {
            storeResult(db, it)
        }

    @Test
    fun listsResultsWithSummaryDateAndUploadState() {
        val pending = store(demoValue("Ana"), uploaded = false)
        store(demoValue("Bea"), uploaded = true)
        val activity = openResultList(survey).get()
        val list = activity.findViewById<RecyclerView>(R.id.result_list_rc_view)
        // Room loads on another thread; two child rows mean both results are bound.
        waitFor("the results") { list.childCount == 2 }

        // The title counts all results and, in brackets, those not yet uploaded.
        assertEquals("Results: 2 (1 not uploaded)", activity.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title)
        val row = list.getChildAt(0)
        // The summary joins the observer, number, weather and animals with ' | ', and the multiple
        // choice values with commas.
        assertEquals("Ana | 12 | Sunny | Birds, Deer", row.findViewById<TextView>(R.id.label).text)
        // Only the month and day of the stored time are shown.
        assertEquals("Jan 05", row.findViewById<TextView>(R.id.date).text)
        fun colour(i: Int) = (list.getChildAt(i).findViewById<View>(R.id.linearLayout).background as ColorDrawable).color
        // Rows not yet uploaded are pink, and uploaded ones are white.
        assertEquals(context.getColor(R.color.notUploadedPink), colour(0))
        assertEquals(context.getColor(R.color.white), colour(1))

        row.performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(ResultDetailActivity::class.java.name, edit.component!!.className)
        // Clicking a row opens the form on that result; the add button opens the form with no
        // result_uuid.
        assertEquals(pending.uuid, edit.getStringExtra("result_uuid"))
        activity.findViewById<FloatingActionButton>(R.id.fab_add).performClick()
        val new = shadowOf(activity).nextStartedActivity
        assertEquals(survey.uuid, new.getStringExtra("survey_uuid"))
        assertNull(new.getStringExtra("result_uuid"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapsEachResultWithAGpsFix() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        File(getFilesDir(context), "bea.jpg").outputStream().use {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Cid has no GPS fix, so only two markers are expected.
        store(demoValue("Ana", gps = "[13.4,52.5,0,8]"), uploaded = false)
        store(demoValue("Bea", gps = "[13.6,52.7,0,5]", photos = "[\"bea.jpg\"]"), uploaded = true)
        store(demoValue("Cid"), uploaded = false)
        val activity = openResultList(survey).get()
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        lateinit var map: GoogleMap
        // Polls until the map tab's fragment exists, its map has been delivered, and both markers
        // are placed.
        waitFor("the map") {
            val mapTab = activity.supportFragmentManager.fragments.filterIsInstance<ResultMapFragment>().firstOrNull()
            val mapFragment = mapTab?.childFragmentManager?.findFragmentById(R.id.googleMap) as SupportMapFragment?
            mapFragment?.getMapAsync { map = it }
            mapFragment != null && map.markers.size == 2
        }

        // Each marker takes its latitude from the second element of the GPS array and its
        // longitude from the first.
        assertEquals(listOf(LatLng(52.5, 13.4), LatLng(52.7, 13.6)), map.markers.map { it.position })
        // The camera centres on the mean of the two fixes: (52.5 + 52.7) / 2 = 52.6 and (13.4 +
        // 13.6) / 2 = 13.5.
        assertEquals(52.6, map.camera!!.target.latitude, 1e-9)
        assertEquals(13.5, map.camera!!.target.longitude, 1e-9)
        assertEquals(15f, map.camera!!.zoom)
        val window = map.adapter!!.getInfoContents(map.markers[1])!!.findViewById<TableLayout>(R.id.mapResultsTable)
        // Only rows with two cells are field rows; other rows of the window are skipped.
        val rows = (0 until window.childCount).map { window.getChildAt(it) as TableRow }.filter { it.childCount == 2 }
        val cells = rows.map { row -> (0..1).map { (row.getChildAt(it) as? TextView)?.text.toString() } }
        // Long labels are cut and end in '...', as in 'Date of the vis...:'. The photo cell holds
        // a layout, not a TextView, so its text reads 'null'.
        assertEquals(listOf(listOf("Observer:", "Bea"), listOf("Number of trees:", "12"), listOf("Date of the vis...:", ""),
            listOf("Weather:", "Sunny"), listOf("Animals seen:", "Birds, Deer"), listOf("Photos:", "null")), cells)
        // The photo cell's layout holds an image decoded from the stored file.
        val photo = (rows.last().getChildAt(1) as LinearLayout).getChildAt(0) as ImageView
        assertEquals(10, (photo.drawable as BitmapDrawable).bitmap.width) // 80 px decoded at 1/8
    }
}
