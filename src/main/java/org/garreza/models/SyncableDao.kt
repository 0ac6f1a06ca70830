/*
 * Room DAO that adds, looks up and removes uuids in Syncables; findByUuid returns null when
 * absent, and both inserts replace a row with the same uuid.
 */
package org.garreza.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class SyncableDao {

    @Query("SELECT * FROM Syncables WHERE uuid = :uuid")
    abstract fun findByUuid(uuid: String): Syncable?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSyncableAsync(syncable: Syncable): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSyncable(syncable: Syncable): Long

    @Query("DELETE FROM SYNCABLES WHERE uuid = :uuid")
    abstract fun deleteSyncable(uuid: String)
}
