/*
 * Robolectric tests of uploading from the result list screen. Tapping the upload button only
 * records a start of UploadService carrying the survey uuid, so upload() builds and runs that
 * service itself, waits until it stops itself, then idles the main looper so its one end broadcast
 * arrives. Each test then checks what the server kept in the store folder, what the database still
 * counts as not uploaded, and what the screen shows; the second test stops the server to force a
 * failure.
 */
package org.garreza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.garreza.models.Survey
import org.garreza.models.Syncable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val db = freshDatabase()
    private val store = Files.createTempDirectory("store").toFile()
    private val server: HttpServer = startServer(store.toPath())

    @After
    fun stopServer() {
        server.stop(0)
    }

    /** Taps upload and runs the service that the tap starts to its stop; the screen hears one end. */
    private fun upload(survey: Survey): ResultListActivity {
        val activity = openResultList(survey).get()
        activity.findViewById<FloatingActionButton>(R.id.fab_upload).performClick()
        // Robolectric keeps started services in a list instead of running them, so the intent is
        // taken from there and the service is built from it below.
        val started: Intent = shadowOf(context).nextStartedService
        assertEquals(survey.uuid, started.getStringExtra("SURVEY_UUID"))
        var ends = 0
        // Registered before the service runs so that its end broadcast cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                ends++
            }
        }, IntentFilter(UploadService.BROADCAST_END))
        val service = Robolectric.buildService(UploadService::class.java, started).create().startCommand(0, 1).get()
        waitFor("the end of the upload") { shadowOf(service).isStoppedBySelf }
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler, so
        // ends stays 0 until the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one end is required: a missing or a doubled end broadcast both fail here.
        assertEquals(1, ends)
        return activity
    }

    private fun notUploaded(survey: Survey) = runBlocking { db.resultDao().getNumNotUploaded(survey.uuid) }

    @Test
    fun uploadsResultsAndTheirPhotos() {
        val survey = storeSurvey(db, "aaaaaa")
        File(getFilesDir(context), "p1.jpg").writeText("jpeg")
        // The test needs the upload to delete this p1 row once the photo is sent, since
        // findByUuid("p1") must give null afterwards.
        runBlocking { db.syncableDao().insertSyncableAsync(Syncable("p1")) }
        val withPhoto = storeResult(db, survey, demoValue("Ana", photos = "[\"p1.jpg\"]"))
        val plain = storeResult(db, survey, demoValue("Bea"))

        val activity = upload(survey)
        assertEquals("jpeg", File(store, "photos/p1.jpg").readText())
        for (result in listOf(withPhoto, plain)) {
            val sent = JSONObject(File(store, "results/${result.uuid}.json").readText())
            assertEquals(survey.uuid, sent.getString("survey_uuid"))
            // Both sides are reparsed by org.json, so only the content has to match, not the
            // spacing of the stored value.
            assertEquals(JSONObject(result.value).toString(), sent.getJSONObject("result_data").toString())
        }
        assertNull(runBlocking(Dispatchers.IO) { db.syncableDao().findByUuid("p1") })
        assertEquals(0, notUploaded(survey))
        // The list may refresh later than the end broadcast, so the title is polled until it shows
        // 2 results with 0 left.
        waitFor("the refreshed list") {
            activity.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title == "Results: 2 (0 not uploaded)"
        }
        assertEquals(true, activity.window.decorView.hasText("Uploading result 2 of 2..."))
        val list = activity.findViewById<RecyclerView>(R.id.result_list_rc_view)
        assertEquals(context.getColor(R.color.white), (list.getChildAt(0).findViewById<View>(R.id.linearLayout).background as ColorDrawable).color)
        val counts = runBlocking { db.surveyDao().getSurveyResultCounts().single() }
        assertEquals(2 to 0, counts.resultCount to counts.resultCountNotUploaded)
    }

    @Test
    fun reportsAnUnreachableServerAndAnExpiredSurvey() {
        val survey = storeSurvey(db, "trees1")
        storeResult(db, survey, """{"a7c31e55-0001-4f2b-9d0e-7b4a2c6e0001":"Oak"}""")
        storeResult(db, survey, """{"a7c31e55-0001-4f2b-9d0e-7b4a2c6e0001":"Elm"}""")
        // With the server stopped the upload cannot connect, so an error dialog is expected and
        // both results must stay not uploaded.
        server.stop(0)
        upload(survey)
        waitFor("the error") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(true, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("The results could not be uploaded."))
        assertEquals(2, notUploaded(survey))

        val expired = storeSurvey(db, "old001")
        storeResult(db, expired, """{"e5b8c3d2-0001-4a6f-8e1d-3c7b9a2f0001":"5"}""")
        val again = startServer(store.toPath())
        // try/finally stops this second server even when an assertion fails, because @After stops
        // only the first.
        try {
            upload(expired)
            // Waits on the message rather than on any dialog, because the earlier error dialog
            // stays the latest one until a new one shows.
            waitFor("the expiry") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "Survey old001 has expired." }
            assertEquals(1, notUploaded(expired))
        } finally {
            again.stop(0)
        }
    }
}
