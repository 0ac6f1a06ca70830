package org.garreza.models

import androidx.room.Embedded

/**
 * Both counts stay -1 unless a query fills them.
 */
data class SurveyResultCount(
    @Embedded var survey: Survey,
    var resultCount: Int = -1,
    var resultCountNotUploaded: Int = -1
)
