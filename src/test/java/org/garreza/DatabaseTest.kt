/*
 * Checks the survey and result DAOs against a fresh database seeded from the stub survey files.
 * Each test stores surveys by code and attaches results with chosen upload flags. It then compares
 * the counts query, saving over an existing result, and rebuilding a survey's pages against what
 * those stubs hold.
 */
package org.garreza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.garreza.models.FieldChoice
import org.garreza.models.Page
import org.garreza.models.Survey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val db = freshDatabase()

    private fun counts() = runBlocking {
        // Flattens each count row into label, total results and results not yet uploaded.
        db.surveyDao().getSurveyResultCounts().map { Triple(it.survey.label, it.resultCount, it.resultCountNotUploaded) }
    }

    @Test
    fun countsResultsPerSurveyInNameOrderAndDropsDeletedSurveys() {
        val trees = storeSurvey(db, "trees1")
        val demo = storeSurvey(db, "aaaaaa")
        storeSurvey(db, "old001")
        storeResult(db, demo, "{}")
        val uploadedLater = storeResult(db, demo, "{}")
        storeResult(db, demo, "{}", uploaded = true)
        storeResult(db, trees, "{}", uploaded = true)
        // The demo survey has three results, two of them not uploaded. old001 appears with zeros.
        // Rows are sorted by label, not by the order they were stored.
        assertEquals(listOf(Triple("Demo survey", 3, 2), Triple("Spring count 2019", 0, 0), Triple("Street trees", 1, 0)), counts())

        runBlocking {
            // The update reports one changed row, so the demo survey's not-uploaded count drops
            // from 2 to 1. The deleted survey leaves the list.
            assertEquals(1, db.resultDao().updateResultSetUploaded(uploadedLater.uuid, true))
            db.surveyDao().deleteSurvey(trees.uuid)
        }
        assertEquals(listOf(Triple("Demo survey", 3, 1), Triple("Spring count 2019", 0, 0)), counts())
    }

    @Test
    fun savingAResultAgainReplacesItsRow() {
        val weather = FieldChoice().apply { uuid = "weather"; myValue = "Sunny" }
        val survey = Survey(uuid = "s1", label = "Weather", pages = listOf(Page(fields = mutableListOf(weather))))
        runBlocking {
            val uuid = db.resultDao().saveResult(survey, null)
            db.resultDao().updateResultSetUploaded(uuid, true)
            weather.myValue = "Rainy"
            // Saving again under the same uuid returns that uuid, and the replacing row is back to
            // not uploaded.
            assertEquals(uuid, db.resultDao().saveResult(survey, uuid))

            val results = db.resultDao().getResults("s1")
            assertEquals(1, results.size)
            assertEquals("Rainy", JSONObject(results[0].value).getString("weather"))
            assertEquals(false, results[0].uploaded)
        }
    }

    @Test
    fun rebuildsASurveyWithAllItsPagesAndFields() {
        val stored = storeSurvey(db, "aaaaaa")
        val types = listOf(listOf("text", "numeric", "date", "choice", "mchoice"), listOf("gps", "photo", "grid"))
        // The direct variant runs on the IO dispatcher; the loop then checks it and the suspending
        // build the same way.
        val direct = runBlocking(Dispatchers.IO) { db.surveyDao().buildFromUuidDirect(stored.uuid) }
        for (survey in listOf(runBlocking { db.surveyDao().buildFromUuid(stored.uuid) }, direct)) {
            assertEquals("Demo survey", survey.label)
            assertEquals(types, survey.pages.map { page -> page.fields.map { it.fieldType } })
            // The fourth field of the first page is the choice field, and its options keep their
            // stored order.
            assertEquals(listOf("Sunny", "Cloudy", "Rainy"), (survey.pages[0].fields[3] as FieldChoice).options)
        }
    }
}
