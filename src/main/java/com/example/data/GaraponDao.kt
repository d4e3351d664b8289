/*
 * Room queries for the prize table and draw history. The Flow methods re-emit whenever their table
 * changes. The suspend methods read or write once.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GaraponDao {
    @Query("SELECT * FROM prizes ORDER BY id ASC")
    fun getAllPrizesFlow(): Flow<List<PrizeEntity>>

    @Query("SELECT * FROM prizes ORDER BY id ASC")
    suspend fun getAllPrizes(): List<PrizeEntity>

    /**
     * REPLACE overwrites any row with the same id, so reinserting the same prize list does not
     * fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrizes(prizes: List<PrizeEntity>)

    @Update
    suspend fun updatePrize(prize: PrizeEntity)

    /**
     * Newest draws come first.
     */
    @Query("SELECT * FROM draw_history ORDER BY drawTimestamp DESC")
    fun getAllHistoryFlow(): Flow<List<DrawHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(historyEntry: DrawHistoryEntity)

    @Query("DELETE FROM draw_history")
    suspend fun clearHistory()

    /**
     * Refills every prize to its initial count and leaves draw_history untouched.
     */
    @Query("UPDATE prizes SET remainingCount = initialCount")
    suspend fun resetAllRemainingCounts()
}
