/*
 * Room DAO for the Surveys table, plus the JSON setup used to decode each survey's stored
 * definition. Each row keeps a json column; buildFromUuid and buildFromUuidDirect load the row,
 * then decode that text with surveyJson into a full Survey. Deletion is soft, so
 * getSurveyResultCounts filters on is_deleted while getSurveys does not.
 */
package org.garreza.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * Registers eight Field subclasses so a Field-typed value can be encoded or decoded; a subclass
 * missing here cannot be.
 */
@OptIn(ExperimentalSerializationApi::class)
val jsonFieldContext = SerializersModule {
    polymorphic(Field::class) {
        subclass(FieldText::class, FieldText.serializer())
        subclass(FieldNumeric::class, FieldNumeric.serializer())
        subclass(FieldDate::class, FieldDate.serializer())
        subclass(FieldPhoto::class, FieldPhoto.serializer())
        subclass(FieldChoice::class, FieldChoice.serializer())
        subclass(FieldMultipleChoice::class, FieldMultipleChoice.serializer())
        subclass(FieldGPS::class, FieldGPS.serializer())
        subclass(FieldGrid::class, FieldGrid.serializer())
    }
}

/**
 * The "type" key in each field object picks its subclass, in object form rather than arrays, and
 * keys with no matching property are skipped instead of failing.
 */
val surveyJson = Json {
    serializersModule = jsonFieldContext
    classDiscriminator = "type"
    ignoreUnknownKeys = true
    useArrayPolymorphism = false
    prettyPrint = false
}

@Dao
abstract class SurveyDao {
    val json = surveyJson

    // Rebuilds the full Survey from the JSON stored with its row
    @Transaction
    open suspend fun buildFromUuid(uuid: String): Survey {
        val survey = findByUuid(uuid)
        return json.decodeFromString<Survey>(survey.json)
    }

    /**
     * Blocking twin of buildFromUuid, so Room by default rejects it on the main thread.
     */
    open fun buildFromUuidDirect(uuid: String): Survey {
        val survey = findByUuidDirect(uuid)
        return json.decodeFromString<Survey>(survey.json)
    }

    /**
     * Yields null when no row has this uuid.
     */
    @Query("SELECT code FROM Surveys WHERE uuid = :uuid")
    abstract fun getCodeFromUuid(uuid: String): String?

    @Query("SELECT * FROM Surveys ORDER BY name ASC")
    abstract suspend fun getSurveys(): List<Survey>

    @Transaction
    @Query("SELECT * FROM Surveys WHERE uuid = :uuid")
    abstract fun findByUuidDirect(uuid: String): Survey

    @Transaction
    @Query("SELECT * FROM Surveys WHERE uuid = :uuid")
    abstract suspend fun findByUuid(uuid: String): Survey

    /**
     * The row stays with is_deleted = 1 and its json emptied, so getSurveyResultCounts drops it
     * but getSurveys still lists it.
     */
    @Query("UPDATE Surveys SET is_deleted = 1, id = -1, json = '' WHERE uuid = :uuid")
    abstract suspend fun deleteSurvey(uuid: String)

    /**
     * LEFT JOIN keeps surveys with no results; there the CASE yields 0, so both counts are 0
     * rather than missing.
     */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT surv.*, SUM(CASE WHEN entry.uuid IS NOT NULL THEN 1 ELSE 0 END) AS result_count, " +
            "SUM(CASE WHEN entry.uploaded = 0 THEN 1 ELSE 0 END) AS result_count_not_uploaded " +
            "FROM Surveys AS surv LEFT JOIN Result AS entry ON surv.uuid = entry.survey_uuid " +
            "WHERE surv.is_deleted = 0 GROUP BY surv.uuid ORDER BY surv.name ASC")
    /**
     * An unmatched survey's uploaded is NULL, so it falls to ELSE; a survey with 3 results, 1
     * uploaded, gives 3 and 2. Selected columns SurveyResultCount does not map are dropped.
     */
    abstract suspend fun getSurveyResultCounts(): List<SurveyResultCount>

    /**
     * A row with the same primary key is replaced; the row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSurvey(survey: Survey): Long

    /**
     * Inserts and discards the returned row id.
     */
    open suspend fun insert(survey: Survey) {
        insertSurvey(survey)
    }
}
