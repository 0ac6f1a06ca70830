/*
 * Room entity for one stored survey response, tied to a survey by survey_uuid. value holds a JSON
 * object keyed by field uuid. buildResultSummary walks the survey's pages and fields in order and
 * joins the non-empty answers into one line.
 */
package org.garreza.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject
import org.garreza.getArrayFromJSONArray
import org.threeten.bp.Clock
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.util.UUID

@Entity
data class Result (
    @PrimaryKey val uuid: String = UUID.randomUUID().toString(),
    var survey_uuid: String,
    var uploaded: Boolean = false,
    var date_created: String = ZonedDateTime.now(Clock.system(ZoneId.of("UTC"))).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
    var value: String
) {
    fun buildResultSummary(survey: Survey): String {
        val summaryArr = arrayListOf<String>()
        val resultObj = JSONObject(this.value)
        for (page in survey.pages) {
            for (field in page.fields) {
                when(field.fieldType) {
                    "text", "numeric", "date", "choice" -> {
                        if (resultObj.has(field.uuid)) {
                            val fieldValue = resultObj.getString(field.uuid)
                            if (fieldValue != "")
                                // Runs of newlines become one space, so "a\n\nb" turns into "a b"
                                // and the summary stays on one line.
                                summaryArr.add(fieldValue.replace("\\n+".toRegex(), " "))
                        }
                    }
                    "mchoice" -> {
                        // Multiple-choice answers are a JSON array, joined with ", ", so ["x","y"]
                        // becomes "x, y".
                        val arr = resultObj.getJSONArray(field.uuid).getArrayFromJSONArray<String>().joinToString()
                        if (arr != "")
                            summaryArr.add(arr)
                    }
                }
            }
        }
        // For answers "Ann" and "x, y" the result is "Ann | x, y". With no non-empty answer it is
        // "(no data)".
        return if (summaryArr.size == 0) {
            "(no data)"
        } else {
            summaryArr.joinToString(" | ")
        }
    }
}
