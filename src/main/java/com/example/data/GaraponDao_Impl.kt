/*
 * Reads and writes the prizes and draw_history tables for GaraponDao. Each write runs in a
 * writable transaction through performSuspending, the one-shot prize read runs read-only, and both
 * list queries are exposed as Flows that query again whenever their table changes. Three statement
 * adapters turn entities into bound SQL; they are built once in init around the shared
 * RoomDatabase. readPrizes serves both prize queries, so their column mapping stays identical.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class GaraponDao_Impl(
  __db: RoomDatabase,
) : GaraponDao {
  private val __db: RoomDatabase

  /**
   * Inserts prizes by id with REPLACE on conflict, so a prize whose id already exists overwrites
   * that whole row instead of failing; insertPrizes therefore also works as a bulk edit.
   */
  private val __insertAdapterOfPrizeEntity: EntityInsertAdapter<PrizeEntity>

  private val __insertAdapterOfDrawHistoryEntity: EntityInsertAdapter<DrawHistoryEntity>

  /**
   * Updates the prize row matched by id; a prize whose id has no row changes nothing and raises no
   * error.
   */
  private val __updateAdapterOfPrizeEntity: EntityDeleteOrUpdateAdapter<PrizeEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPrizeEntity = object : EntityInsertAdapter<PrizeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `prizes` (`id`,`rankName`,`rewardName`,`ballColorHex`,`initialCount`,`remainingCount`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PrizeEntity) {
        // Bind positions are 1-based and follow the column list in the query text, so reordering
        // only one side writes values into the wrong columns.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.rankName)
        statement.bindText(3, entity.rewardName)
        statement.bindText(4, entity.ballColorHex)
        statement.bindLong(5, entity.initialCount.toLong())
        statement.bindLong(6, entity.remainingCount.toLong())
      }
    }
    this.__insertAdapterOfDrawHistoryEntity = object : EntityInsertAdapter<DrawHistoryEntity>() {
      // A null id lets SQLite assign the next row id, as autoGenerate asks for an id of 0.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `draw_history` (`id`,`prizeId`,`rankName`,`rewardName`,`ballColorHex`,`drawTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DrawHistoryEntity) {
        // A nonzero id is written as given, and REPLACE then overwrites any history row that
        // already has that id.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.prizeId.toLong())
        statement.bindText(3, entity.rankName)
        statement.bindText(4, entity.rewardName)
        statement.bindText(5, entity.ballColorHex)
        statement.bindLong(6, entity.drawTimestamp)
      }
    }
    this.__updateAdapterOfPrizeEntity = object : EntityDeleteOrUpdateAdapter<PrizeEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `prizes` SET `id` = ?,`rankName` = ?,`rewardName` = ?,`ballColorHex` = ?,`initialCount` = ?,`remainingCount` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PrizeEntity) {
        // The id is bound twice: position 1 rewrites the id column with its own value, and
        // position 7 selects the row in the WHERE clause.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.rankName)
        statement.bindText(3, entity.rewardName)
        statement.bindText(4, entity.ballColorHex)
        statement.bindLong(5, entity.initialCount.toLong())
        statement.bindLong(6, entity.remainingCount.toLong())
        statement.bindLong(7, entity.id.toLong())
      }
    }
  }

  /**
   * The whole list is written in one transaction, so a failure on one row leaves none of the list
   * written.
   */
  public override suspend fun insertPrizes(prizes: List<PrizeEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPrizeEntity.insert(_connection, prizes)
  }

  public override suspend fun updatePrize(prize: PrizeEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfPrizeEntity.handle(_connection, prize)
  }

  public override suspend fun insertHistory(historyEntry: DrawHistoryEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDrawHistoryEntity.insert(_connection, historyEntry)
  }

  public override fun getAllPrizesFlow(): Flow<List<PrizeEntity>> {
    val _sql: String = "SELECT * FROM prizes ORDER BY id ASC"
    // Re-runs the query each time the prizes table is written.
    return createFlow(__db, false, arrayOf("prizes")) { _connection ->
      readPrizes(_connection, _sql)
    }
  }

  public override suspend fun getAllPrizes(): List<PrizeEntity> {
    val _sql: String = "SELECT * FROM prizes ORDER BY id ASC"
    // Read-only and outside a transaction, since a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      readPrizes(_connection, _sql)
    }
  }

  /**
   * Columns are looked up by name because SELECT * gives no fixed order, and getColumnIndexOrThrow
   * fails at once if one is missing. Integer columns come back as Long and are narrowed with
   * toInt. The finally block closes the statement even when a lookup or a step throws.
   */
  private fun readPrizes(_connection: SQLiteConnection, _sql: String): List<PrizeEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRankName: Int = getColumnIndexOrThrow(_stmt, "rankName")
      val _columnIndexOfRewardName: Int = getColumnIndexOrThrow(_stmt, "rewardName")
      val _columnIndexOfBallColorHex: Int = getColumnIndexOrThrow(_stmt, "ballColorHex")
      val _columnIndexOfInitialCount: Int = getColumnIndexOrThrow(_stmt, "initialCount")
      val _columnIndexOfRemainingCount: Int = getColumnIndexOrThrow(_stmt, "remainingCount")
      val _result: MutableList<PrizeEntity> = mutableListOf()
      // step returns false after the last row, so an empty table yields an empty list, never null.
      while (_stmt.step()) {
        val _item: PrizeEntity = PrizeEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getText(_columnIndexOfRankName),
            _stmt.getText(_columnIndexOfRewardName),
            _stmt.getText(_columnIndexOfBallColorHex),
            _stmt.getLong(_columnIndexOfInitialCount).toInt(),
            _stmt.getLong(_columnIndexOfRemainingCount).toInt())
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public override fun getAllHistoryFlow(): Flow<List<DrawHistoryEntity>> {
    // Newest draw first; rows with equal drawTimestamp have no fixed order among themselves.
    val _sql: String = "SELECT * FROM draw_history ORDER BY drawTimestamp DESC"
    // Re-runs the query each time the draw_history table is written.
    return createFlow(__db, false, arrayOf("draw_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPrizeId: Int = getColumnIndexOrThrow(_stmt, "prizeId")
        val _columnIndexOfRankName: Int = getColumnIndexOrThrow(_stmt, "rankName")
        val _columnIndexOfRewardName: Int = getColumnIndexOrThrow(_stmt, "rewardName")
        val _columnIndexOfBallColorHex: Int = getColumnIndexOrThrow(_stmt, "ballColorHex")
        val _columnIndexOfDrawTimestamp: Int = getColumnIndexOrThrow(_stmt, "drawTimestamp")
        val _result: MutableList<DrawHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DrawHistoryEntity = DrawHistoryEntity(
              _stmt.getLong(_columnIndexOfId).toInt(),
              _stmt.getLong(_columnIndexOfPrizeId).toInt(),
              _stmt.getText(_columnIndexOfRankName),
              _stmt.getText(_columnIndexOfRewardName),
              _stmt.getText(_columnIndexOfBallColorHex),
              _stmt.getLong(_columnIndexOfDrawTimestamp))
          _result.add(_item)
        }
        // This list is the last expression of the block, so it is what the Flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearHistory() {
    // Removes every history row and leaves prizes untouched; on an empty table it does nothing.
    val _sql: String = "DELETE FROM draw_history"
    return performSuspending(__db, false, true) { _connection ->
      execute(_connection, _sql)
    }
  }

  public override suspend fun resetAllRemainingCounts() {
    // Refills every prize in one statement: a prize at 3 of 5, for example, goes back to 5 of 5.
    // History rows are not touched.
    val _sql: String = "UPDATE prizes SET remainingCount = initialCount"
    return performSuspending(__db, false, true) { _connection ->
      execute(_connection, _sql)
    }
  }

  /**
   * Runs a statement that returns no rows: one step executes it, and the statement is closed
   * whatever happens.
   */
  private fun execute(_connection: SQLiteConnection, _sql: String) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps to an Int, a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
