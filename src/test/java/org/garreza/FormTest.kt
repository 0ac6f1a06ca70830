/*
 * Drives the result form activity over the stored demo survey. It covers filling every field type,
 * saving, reopening a saved result, rebuilding the screen, folding descriptions and pages, photos
 * and GPS fixes. init grants camera and location permissions and resets library singletons, and
 * open then starts the form and waits until both pages are built. The field helper reaches fields
 * by page and position, so the tests follow the demo survey's layout: five fields on the first
 * page, then GPS, photo and grid. The camera and location are simulated through Robolectric
 * shadows.
 */
package org.garreza

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.garreza.models.Result
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FormTest {
    private val db = freshDatabase()
    private val survey = storeSurvey(db, "aaaaaa")
    private lateinit var controller: ActivityController<ResultDetailActivity>
    /**
     * A getter, because recreate replaces the activity that the controller holds.
     */
    private val activity get() = controller.get()

    init {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // FileProvider keeps the folders of its first use, an earlier test's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Picasso keeps an earlier test's threads, whose pending messages Robolectric drops at its end.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    private fun open(resultUuid: String? = null) {
        val intent = Intent(context, ResultDetailActivity::class.java).putExtra("survey_uuid", survey.uuid)
        controller = Robolectric.buildActivity(ResultDetailActivity::class.java, intent.putExtra("result_uuid", resultUuid)).setup()
        // Two children of result_detail mean both pages are added, which happens only after the
        // survey has been loaded in the coroutine.
        waitFor("the form") { activity.findViewById<LinearLayout>(R.id.result_detail).childCount == 2 }
    }

    /** The view of field i of page p, in the survey's order. */
    private fun field(p: Int, i: Int): View =
        (activity.findViewById<LinearLayout>(R.id.result_detail).getChildAt(p).findViewById<LinearLayout>(R.id.page_content)).getChildAt(i)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Skips row 0 and column 0 of the table; the demo grid leaves four cells, in row order.
     */
    private fun gridCells() = field(1, 2).findViewById<TableLayout>(R.id.table_layout).let { table ->
        (1 until table.childCount).flatMap { r -> (table.getChildAt(r) as TableRow).let { row -> (1 until row.childCount).map { row.getChildAt(it) as EditText } } }
    }

    private fun fix(longitude: Double, latitude: Double, accuracy: Float) {
        // A fix a second and a half after the last one: the request asks for one a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.longitude = longitude; this.latitude = latitude; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The shadow hands the location to the listeners registered for the GPS provider.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // A condition that is always true makes waitFor idle the main looper just once, so the
        // listeners run.
        waitFor("the fix") { true }
    }

    private fun takePhoto(): String {
        // Registers a camera app, so that the capture intent resolves.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        field(1, 1).click(R.id.addButton)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Writes the picture the camera would leave: a small 8 by 8 JPEG named photo.jpg.
        File(getFilesDir(context), "photo.jpg").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result is matched to the started intent's request code and reaches the fragment's
        // onActivityResult, which saves the photo.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitFor("the thumbnail") { field(1, 1).findViewById<LinearLayout>(R.id.photos_ll).childCount > 0 }
        // The saved photo is the only other file in the folder, so single returns its name.
        return getFilesDir(context).list()!!.single { it != "photo.jpg" }
    }

    private fun save() {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
        // Either the activity finishes after saving, or a new alert reports a missing field.
        waitFor("the save") { activity.isFinishing || ShadowAlertDialog.getLatestAlertDialog() !== before }
    }

    private fun results(): List<Result> = runBlocking { db.resultDao().getResults(survey.uuid) }

    private fun fillNewResult(): JSONObject {
        open()
        save()
        // An empty form stores nothing, and the alert names the first required field.
        assertEquals("Field 'Observer' cannot be empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(listOf<Result>(), results())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        field(0, 0).findViewById<EditText>(R.id.value).setText("Ana")
        field(0, 1).findViewById<EditText>(R.id.value).setText("12")
        field(0, 2).click(R.id.button)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at zero, so 11 is saved as month 12.
            updateDate(2026, 11, 16)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        field(0, 3).click(R.id.button)
        // Picks item 1 of the choice list, which the saved value shows is Cloudy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        field(0, 4).click(R.id.button)
        // Ticks items 2 and 0 of the multiple choice list, then the dialog is closed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).apply { clickOnItem(2); clickOnItem(0) }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        field(1, 0).click(R.id.button)
        // An accuracy of 8 m is under the 15 m that ends the GPS search, so one fix is enough.
        fix(13.4, 52.5, 8f)
        val photo = takePhoto()
        // The four grid cells are filled with 1 to 4 in row order.
        gridCells().forEachIndexed { i, cell -> cell.setText("${i + 1}") }
        save()
        assertTrue(activity.isFinishing)
        // The photo field's array holds the name that takePhoto returned.
        return JSONObject(results().single().value).also { assertEquals(photo, it.getJSONArray("d1f0a7c2-0007-4e0b-8a11-5c2e9b7d0007").getString(0)) }
    }

    @Test
    fun savesANewResultOnlyWithItsRequiredFields() {
        val value = fillNewResult()
        assertEquals("Ana", value.getString("d1f0a7c2-0001-4e0b-8a11-5c2e9b7d0001"))
        assertEquals("12", value.getString("d1f0a7c2-0002-4e0b-8a11-5c2e9b7d0002"))
        assertEquals("2026-12-16", value.getString("d1f0a7c2-0003-4e0b-8a11-5c2e9b7d0003"))
        assertEquals("Cloudy", value.getString("d1f0a7c2-0004-4e0b-8a11-5c2e9b7d0004"))
        assertEquals("[\"Foxes\",\"Birds\"]", value.getJSONArray("d1f0a7c2-0005-4e0b-8a11-5c2e9b7d0005").toString())
        // The GPS value is saved as longitude, latitude, 0 and the accuracy.
        assertEquals("[13.4,52.5,0,8]", value.getJSONArray("d1f0a7c2-0006-4e0b-8a11-5c2e9b7d0006").toString())
        val grid = value.getJSONObject("d1f0a7c2-0008-4e0b-8a11-5c2e9b7d0008")
        assertEquals(listOf("1", "2", "3", "4"), (1..4).map { grid.getString("d1f0a7c2-008$it-4e0b-8a11-5c2e9b7d008$it") })
    }

    @Test
    fun editsASavedResultUnderItsUuid() {
        fillNewResult()
        val saved = results().single()
        open(saved.uuid)
        assertEquals("Ana", field(0, 0).text(R.id.value))
        assertEquals("12", field(0, 1).text(R.id.value))
        assertEquals("2026-12-16", field(0, 2).text(R.id.date_value))
        assertEquals("Cloudy", field(0, 3).text(R.id.choice_value))
        assertEquals("Foxes, Birds", field(0, 4).text(R.id.choice_value))
        // The display shows the coordinates followed by the accuracy in metres.
        assertEquals("13.4, 52.5 (8m)", field(1, 0).text(R.id.display_view))
        assertEquals(1, field(1, 1).findViewById<LinearLayout>(R.id.photos_ll).childCount)
        assertEquals(listOf("1", "2", "3", "4"), gridCells().map { it.text.toString() })

        // A rebuilt screen keeps what was typed.
        field(0, 0).findViewById<EditText>(R.id.value).setText("Bea")
        // recreate hands the instance state to the new form, which shows the typed text rather
        // than the saved value.
        controller.recreate()
        waitFor("the rebuilt form") { activity.findViewById<LinearLayout>(R.id.result_detail).childCount == 2 }
        assertEquals("Bea", field(0, 0).text(R.id.value))
        assertEquals("Cloudy", field(0, 3).text(R.id.choice_value))

        save()
        assertTrue(activity.isFinishing)
        val edited = results().single()
        // Editing keeps the result's uuid and leaves a single row.
        assertEquals(saved.uuid, edited.uuid)
        assertEquals("Bea", JSONObject(edited.value).getString("d1f0a7c2-0001-4e0b-8a11-5c2e9b7d0001"))
    }

    @Test
    fun foldsDescriptionsAndPages() {
        open()
        val description = field(0, 0).findViewById<View>(R.id.descriptionContainer)
        assertEquals(View.GONE, description.visibility)
        // Descriptions start hidden and are shown by their button.
        field(0, 0).click(R.id.descriptionButton)
        waitFor("the description") { description.visibility == View.VISIBLE }
        assertEquals("Name of the person filling in the survey.", field(0, 0).text(R.id.descriptionText))

        val page = activity.findViewById<LinearLayout>(R.id.result_detail).getChildAt(1)
        // Clicking the page title toggles the page's content, hiding and then showing it again.
        page.click(R.id.textView)
        waitFor("the folded page") { page.findViewById<View>(R.id.page_content).visibility == View.GONE }
        page.click(R.id.textView)
        waitFor("the open page") { page.findViewById<View>(R.id.page_content).visibility == View.VISIBLE }
    }

    @Test
    fun takesZoomsAndDeletesPhotos() {
        open()
        val photo = takePhoto()
        assertTrue(File(getFilesDir(context), photo).exists())
        // UploadService sends the photos recorded as Syncables.
        waitFor("the syncable") { runBlocking(Dispatchers.IO) { db.syncableDao().findByUuid(photo.removeSuffix(".jpg")) } != null }
        val thumbnails = field(1, 1).findViewById<LinearLayout>(R.id.photos_ll)

        thumbnails.getChildAt(0).performClick()
        waitFor("the zoom") { activity.supportFragmentManager.fragments.any { it is ZoomableImageDialog } }

        // A long click asks before deleting; confirming removes the thumbnail.
        thumbnails.getChildAt(0).performLongClick()
        waitFor("the question") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the deletion") { thumbnails.childCount == 0 }
    }

    @Test
    fun takesGpsFixesUntilOneIsBetterThan15m() {
        open()
        val gps = field(1, 0)
        val progress = gps.findViewById<View>(R.id.progressBar)
        gps.click(R.id.button)
        assertEquals(View.VISIBLE, progress.visibility)
        fix(13.4, 52.5, 40f)
        // The first fix is shown whatever its accuracy.
        assertEquals("13.4, 52.5 (40m)", gps.text(R.id.display_view))
        fix(13.5, 52.6, 60f)
        // A worse fix, 60 m after 40 m, is ignored and the search goes on.
        assertEquals("13.4, 52.5 (40m)", gps.text(R.id.display_view))
        assertEquals(View.VISIBLE, progress.visibility)
        fix(13.41, 52.51, 12.7f)
        // 12.7 m passes the 15 m mark. The display shows 12, with the decimals cut rather than
        // rounded, and the progress bar hides.
        assertEquals("13.41, 52.51 (12m)", gps.text(R.id.display_view))
        assertEquals(View.INVISIBLE, progress.visibility)
        fix(13.42, 52.52, 3f)
        // Once a good fix is in, later fixes are ignored, even better ones.
        assertEquals("13.41, 52.51 (12m)", gps.text(R.id.display_view))

        // Leaving the screen before a good fix ends the updates.
        gps.click(R.id.button)
        controller.pause().stop().destroy()
        // No GPS request is still registered after the activity is destroyed.
        assertEquals(0, shadowOf(context.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }
}
