/*
 * Pairs a Survey row with its two result counts; -1 remains if a query omits a count.
 */
package org.garreza.models

import androidx.room.ColumnInfo
import androidx.room.Embedded

data class SurveyResultCount(
    @Embedded var survey: Survey,
    @ColumnInfo(name = "result_count") var resultCount: Int = -1,
    @ColumnInfo(name = "result_count_not_uploaded") var resultCountNotUploaded: Int = -1
)
