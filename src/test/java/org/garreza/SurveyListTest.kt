/*
 * Checks the survey list, which is first reached through the app's launch intent. It covers the
 * list rows with their upload counts and colours, the build text, and the actions for opening a
 * survey's results, downloading and deleting a survey. The first test also draws the whole screen
 * into target/first-screen.png. Native graphics mode is set on the class so that the drawing has
 * real pixels.
 */
package org.garreza

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SurveyListTest {

    @Test
    fun startsFromTheLauncherAndListsSurveys() {
        // Each test opens its own fresh database before storing anything.
        val db = freshDatabase()
        val demo = storeSurvey(db, "aaaaaa")
        val trees = storeSurvey(db, "trees1")
        storeResult(db, demo, "{}", uploaded = true)
        storeResult(db, demo, "{}")
        storeResult(db, trees, "{}", uploaded = true)

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launcher activity is taken from the launch intent instead of being named, so this
        // checks which screen starts the app.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the survey list") { list.childCount == 2 }

        fun row(i: Int) = list.getChildAt(i) as LinearLayout
        assertEquals("Demo survey", row(0).findViewById<TextView>(R.id.survey_label).text)
        // Counts read as uploaded of total: the demo survey has one of two uploaded.
        assertEquals("1 of 2 uploaded", row(0).findViewById<TextView>(R.id.number_results).text)
        // A survey with results still to upload gets a pink background; a fully uploaded survey
        // gets none.
        assertEquals(context.getColor(R.color.notUploadedPink), (row(0).background as ColorDrawable).color)
        assertEquals("Street trees", row(1).findViewById<TextView>(R.id.survey_label).text)
        assertEquals("1 of 1 uploaded", row(1).findViewById<TextView>(R.id.number_results).text)
        assertEquals(null, row(1).background)
        assertEquals("Build: 2507", activity.findViewById<TextView>(R.id.buildText).text)

        // The picture of the first screen that the README's start command leaves.
        val root = activity.window.decorView
        // After setup the decor view has its laid-out size, and the bitmap copies that size.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory of the test run.
        File("target/first-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun opensDeletesAndDownloadsSurveys() {
        val db = freshDatabase()
        val demo = storeSurvey(db, "aaaaaa")
        storeResult(db, demo, "{}")
        storeSurvey(db, "trees1")
        val activity = Robolectric.buildActivity(SurveyListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the survey list") { list.childCount == 2 }

        list.getChildAt(0).performClick()
        val results = shadowOf(activity).nextStartedActivity
        assertEquals(ResultListActivity::class.java.name, results.component!!.className)
        assertEquals(demo.uuid, results.getStringExtra("survey_uuid"))
        activity.findViewById<View>(R.id.download).performClick()
        assertEquals(DownloadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A long click asks before deleting and names the survey.
        list.getChildAt(0).performLongClick()
        val question = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you really want to delete the survey 'Demo survey' ?", shadowOf(question).message)
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list reloads on another thread, so the test waits until one row is left.
        waitFor("the deletion") { list.childCount == 1 }
        assertEquals("Street trees", list.getChildAt(0).findViewById<TextView>(R.id.survey_label).text)
        // The pink row of the deleted survey is reused for this one, which has nothing to upload.
        assertEquals(null, list.getChildAt(0).background)
        // The deletion reaches the database, not only the list.
        assertEquals(listOf("Street trees"), runBlocking { db.surveyDao().getSurveyResultCounts().map { it.survey.label } })
    }
}
