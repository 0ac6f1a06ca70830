/*
 * Shared test helpers: a fresh database per test, a loop that idles the main looper until
 * background work shows, a view-tree text search, a local survey server, and seeding of surveys
 * and results. storeSurvey reads stubs/surveys by code, and storeResult writes results as given.
 * Both write through the database that freshDatabase returned, so tests open it first.
 */
package org.garreza

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.garreza.models.Result
import org.garreza.models.Survey
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

val context: android.app.Application get() = RuntimeEnvironment.getApplication()

/** The app's database, opened anew for each test: the singleton outlives Robolectric's app. */
fun freshDatabase(): GarreZaRoomDatabase {
    // Resets the private INSTANCE by reflection, closing the old connection first, so that
    // getDatabase builds a new one on the current application.
    val field = GarreZaRoomDatabase::class.java.getDeclaredField("INSTANCE")
    field.isAccessible = true
    (field.get(null) as GarreZaRoomDatabase?)?.close()
    field.set(null, null)
    return GarreZaRoomDatabase.getDatabase(context)
}

/** Runs the main looper until the condition holds: Room, Fuel and the service work on other threads. */
fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    // The deadline is checked after each try, so the condition is tried at least once, even with a
    // zero timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling runs the work posted to the main thread, such as results handed back from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // A short sleep lets the other threads make progress between polls.
        Thread.sleep(20)
    }
}

/**
 * Searches depth-first and matches only the whole text of a TextView.
 */
fun View.hasText(text: String): Boolean =
    (this is TextView && this.text.toString() == text) ||
        (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) })

/** The survey server stand-in on the port that strings.xml names, with the data files of stubs/surveys. */
fun startServer(store: Path = Files.createTempDirectory("store"), data: Path = Path.of("stubs/surveys")): HttpServer =
    SurveyServer.start(8765, data, store)

/** Stores a data file of stubs/surveys as the download would. */
fun storeSurvey(db: GarreZaRoomDatabase, code: String): Survey = runBlocking {
    // Reads the file named after the code; for example, aaaaaa reads stubs/surveys/aaaaaa.json,
    // the demo survey.
    val payload = File("stubs/surveys/$code.json").readText()
    db.surveyDao().json.decodeFromString(Survey.serializer(), payload).also {
        // Keeps the raw text in json alongside the decoded fields.
        it.json = payload
        db.surveyDao().insert(it)
    }
}

fun storeResult(db: GarreZaRoomDatabase, survey: Survey, value: String, uploaded: Boolean = false): Result =
    storeResult(db, Result(survey_uuid = survey.uuid, value = value, uploaded = uploaded))

fun storeResult(db: GarreZaRoomDatabase, result: Result): Result = runBlocking {
    // runBlocking makes sure the row is stored before the test goes on.
    result.also { db.resultDao().insertResult(it) }
}

/** A result of the demo survey as the form saves it. */
fun demoValue(observer: String, gps: String = "[]", photos: String = "[]"): String =
    """{"d1f0a7c2-0001-4e0b-8a11-5c2e9b7d0001":"$observer","d1f0a7c2-0002-4e0b-8a11-5c2e9b7d0002":"12",
       "d1f0a7c2-0003-4e0b-8a11-5c2e9b7d0003":"","d1f0a7c2-0004-4e0b-8a11-5c2e9b7d0004":"Sunny",
       "d1f0a7c2-0005-4e0b-8a11-5c2e9b7d0005":["Birds","Deer"],"d1f0a7c2-0006-4e0b-8a11-5c2e9b7d0006":$gps,
       "d1f0a7c2-0007-4e0b-8a11-5c2e9b7d0007":$photos,"d1f0a7c2-0008-4e0b-8a11-5c2e9b7d0008":{}}"""

fun openResultList(survey: Survey): ActivityController<ResultListActivity> =
    Robolectric.buildActivity(ResultListActivity::class.java,
        Intent(context, ResultListActivity::class.java).putExtra("survey_uuid", survey.uuid)).setup()
