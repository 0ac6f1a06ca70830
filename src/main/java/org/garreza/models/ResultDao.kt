/*
 * Keeps survey answers in the Result table, one row per filled-in survey. saveResult gathers every
 * field of every page into one JSON object and writes it through insertResult as a row not yet
 * uploaded. The uploaded flag drives the other queries: getResultsNotUploaded and
 * getNumNotUploaded read pending rows for one survey, and updateResultSetUploaded marks a row once
 * sent.
 */
package org.garreza.models

import android.util.Log
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.json.JSONObject
import java.util.UUID

@Dao
abstract class ResultDao {
    @Query("SELECT * FROM Result WHERE survey_uuid = :survey_uuid")
    abstract suspend fun getResults(survey_uuid: String): List<Result>

    /**
     * A row that conflicts on a unique key replaces the stored one instead of failing, so saving
     * again under the same uuid overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertResult(result: Result): Long

    @Query("SELECT * FROM Result WHERE uuid = :uuid")
    abstract suspend fun findByUuid(uuid: String): Result

    /**
     * Not suspend, so callers must run it off the main thread themselves.
     */
    @Query("SELECT * FROM Result WHERE survey_uuid = :survey_uuid AND uploaded = 0")
    abstract fun getResultsNotUploaded(survey_uuid: String): List<Result>

    @Query(
        "UPDATE Result SET uploaded = :uploaded WHERE uuid = :uuid"
    )
    abstract suspend fun updateResultSetUploaded(uuid: String, uploaded: Boolean): Int

    @Query("SELECT count(*) from Result WHERE uploaded = 0 AND survey_uuid = :survey_uuid")
    abstract suspend fun getNumNotUploaded(survey_uuid: String): Int

    /**
     * Returns the uuid used: a new random one when null is passed, otherwise the given one. Each
     * save resets uploaded to false.
     */
    open suspend fun saveResult(survey: Survey, nullableResultUuid: String?): String {
        Log.v("TAG", "save: ${survey.label}")
        val values = JSONObject()
        survey.pages.forEach { page ->
            page.fields.forEach { field ->
                values.put(field.uuid, field.getJSON())
            }
        }
        // With two fields this becomes {"uuidA": …, "uuidB": …}. If two fields share a uuid, the
        // later put wins.
        val fieldsString = values.toString()
        val resultUuid = if (nullableResultUuid == null) {
            Log.i("TAG", "insert result")
            UUID.randomUUID().toString()
        } else {
            nullableResultUuid
        }
        val result = Result(
            uuid = resultUuid,
            survey_uuid = survey.uuid,
            uploaded = false,
            value = fieldsString
        )
        this.insertResult(result)
        return resultUuid
    }
}
