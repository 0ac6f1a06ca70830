/*
 * Declares the Room database that stores surveys, results, syncables and tokens, using Converters
 * for column types, and hands out one shared instance. Callers get it through getDatabase and then
 * reach the tables only through the DAO accessors, which Room implements.
 */
package org.garreza

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import org.garreza.models.Converters
import org.garreza.models.GarreZaToken
import org.garreza.models.Result
import org.garreza.models.ResultDao
import org.garreza.models.Survey
import org.garreza.models.SurveyDao
import org.garreza.models.Syncable
import org.garreza.models.SyncableDao

/**
 * Raising the version with no migration registered makes the builder below drop and recreate every
 * table, so stored data is lost.
 */
@Database(
    entities = [Survey::class, Result::class, Syncable::class, GarreZaToken::class],
    version = 13
)
@TypeConverters(Converters::class)
abstract class GarreZaRoomDatabase : RoomDatabase() {

    abstract fun surveyDao(): SurveyDao
    abstract fun resultDao(): ResultDao
    abstract fun syncableDao(): SyncableDao


    companion object {
        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: GarreZaRoomDatabase? = null

        fun getDatabase(context: Context): GarreZaRoomDatabase {
            // Reading the volatile field once into a local lets the common case return without
            // taking the lock.
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                // Checking again inside the lock stops two threads that both missed above from
                // each building a database.
                INSTANCE?.let { return it }
                // The application context is used so the singleton does not hold on to whichever
                // activity asked first.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    GarreZaRoomDatabase::class.java,
                    "garreza.db"
                ).fallbackToDestructiveMigration().build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
