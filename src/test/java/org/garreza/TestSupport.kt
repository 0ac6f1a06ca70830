package org.garreza

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.garreza.models.Result
import org.garreza.models.Survey
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

val context: android.app.Application get() = RuntimeEnvironment.getApplication()

/** The app's database, opened anew for each test: the singleton outlives Robolectric's app. */
fun freshDatabase(): GarreZaRoomDatabase {
    val field = GarreZaRoomDatabase::class.java.getDeclaredField("INSTANCE")
    field.isAccessible = true
    (field.get(null) as GarreZaRoomDatabase?)?.close()
    field.set(null, null)
    return GarreZaRoomDatabase.getDatabase(context)
}

/** Runs the main looper until the condition holds: Room, Fuel and the service work on other threads. */
fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The survey server stand-in on the port that strings.xml names, with the data files of stubs/surveys. */
fun startServer(store: Path = Files.createTempDirectory("store"), data: Path = Path.of("stubs/surveys")): HttpServer =
    SurveyServer.start(8765, data, store)

/** Stores a data file of stubs/surveys as the download would. */
fun storeSurvey(db: GarreZaRoomDatabase, code: String): Survey = runBlocking {
    val payload = File("stubs/surveys/$code.json").readText()
    db.surveyDao().json.decodeFromString(Survey.serializer(), payload).also {
        it.json = payload
        db.surveyDao().insert(it)
    }
}

fun storeResult(db: GarreZaRoomDatabase, survey: Survey, value: String, uploaded: Boolean = false): Result = runBlocking {
    Result(survey_uuid = survey.uuid, value = value, uploaded = uploaded).also { db.resultDao().insertResult(it) }
}
