/*
 * Drives the download screen against a local survey server. It checks that typed, demo and scanned
 * codes store the matching survey, and that each failure shows its own message and stores nothing.
 * Fields are set up in order, with the server before the activity, so every test starts with the
 * server listening. stopServer shuts the server down after each test. The error test replaces the
 * server partway through.
 */
package org.garreza

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity
import com.google.android.gms.vision.barcode.Barcode
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val db = freshDatabase()
    /**
     * A var, so the error test can swap in a server with other data files.
     */
    private var server: HttpServer? = startServer()
    private val activity = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
    private val code = activity.findViewById<EditText>(R.id.editText)

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun storedLabels() = runBlocking { db.surveyDao().getSurveys().map { it.label } }

    private fun assertDownloaded(label: String) {
        // The activity finishes once a download succeeds, which signals that the background work
        // is done.
        waitFor("the download") { activity.isFinishing }
        assertEquals("Downloaded survey: $label", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(label), storedLabels())
    }

    @Test
    fun downloadsATypedCodeOnceItHasSixCharacters() {
        val download = activity.findViewById<Button>(R.id.download)
        code.setText("trees")
        // The button stays disabled below six characters: five fail and six pass.
        assertFalse(download.isEnabled)
        code.setText("trees1")
        assertTrue(download.isEnabled)
        download.performClick()
        assertDownloaded("Street trees")
    }

    @Test
    fun downloadsTheDemoSurvey() {
        activity.findViewById<Button>(R.id.downloadDemo).performClick()
        assertDownloaded("Demo survey")
    }

    @Test
    fun downloadsAScannedCode() {
        activity.findViewById<Button>(R.id.scan).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeCaptureActivity::class.java.name, scan.intent.component!!.className)
        val barcode = Barcode().apply { displayValue = "trees1" }
        // The scanner's result puts its displayValue into the code field, which then downloads
        // without a click.
        shadowOf(activity).receiveResult(scan.intent, CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", barcode))
        assertEquals("trees1", code.text.toString())
        assertDownloaded("Street trees")
    }

    private fun alertFor(typed: String): String {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        code.setText(typed)
        activity.findViewById<Button>(R.id.download).performClick()
        // Compares by identity, because the previous dialog stays the latest until a new one
        // appears.
        waitFor("the error of $typed") { ShadowAlertDialog.getLatestAlertDialog() !== before }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun reportsEachErrorAndStoresNothing() {
        assertEquals("Survey zzzzzz was not found.", alertFor("zzzzzz"))
        assertEquals("Survey old001 has expired.", alertFor("old001"))
        assertEquals("The survey could not be downloaded.", alertFor("ABCDEF"))
        // With the server down, the request gets no response, and the message differs from the one
        // for a missing survey.
        server!!.stop(0)
        assertEquals("No response from the server for survey trees1.", alertFor("trees1"))

        val data = Files.createTempDirectory("surveys")
        File(data.toFile(), "broken.json").writeText("<html>not a survey</html>")
        server = startServer(data = data)
        code.setText("broken")
        activity.findViewById<Button>(R.id.download).performClick()
        // A decoding error shows no dialog, so the test searches the whole view tree for the text.
        waitFor("the decoding error") { activity.window.decorView.hasText("decoding error") }
        // After the failure the activity stays open and no survey is stored.
        assertFalse(activity.isFinishing)
        assertEquals(listOf<String>(), storedLabels())
    }
}
