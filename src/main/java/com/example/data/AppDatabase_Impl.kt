/*
 * Implements AppDatabase on Room's runtime for the two tables, prizes and draw_history, and
 * supplies the DAO. Room calls createOpenDelegate when it opens the file. The delegate creates
 * both tables and stamps room_master_table with an identity hash, checks the live schema against
 * the expected columns, and starts invalidation tracking on open. The tracker built by
 * createInvalidationTracker watches those same two tables, so the Flow queries in GaraponDao emit
 * again after writes. The DAO is built lazily from this database and then reused.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on the first garaponDao() call and the same object is returned on every later
   * call; the default lazy mode synchronizes that first build.
   */
  private val _garaponDao: Lazy<GaraponDao> = lazy {
    GaraponDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation. The first hash is the one written into
    // room_master_table by createAllTables and is compared on later opens.
    val _openDelegate = object : RoomOpenDelegate(1, "acae4c64e748e048eec5967bb49ca815",
        "46d447dd04efcc4a92a76fc8a67e0fe2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // prizes.id is a plain INTEGER primary key with no AUTOINCREMENT, so ids come from the
        // caller, as PrizeEntity's non-generated key requires.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prizes` (`id` INTEGER NOT NULL, `rankName` TEXT NOT NULL, `rewardName` TEXT NOT NULL, `ballColorHex` TEXT NOT NULL, `initialCount` INTEGER NOT NULL, `remainingCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT lets a DrawHistoryEntity inserted with id 0 get a new row id instead of
        // overwriting an existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `draw_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `prizeId` INTEGER NOT NULL, `rankName` TEXT NOT NULL, `rewardName` TEXT NOT NULL, `ballColorHex` TEXT NOT NULL, `drawTimestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps room_master_table at exactly one row holding the
        // current hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'acae4c64e748e048eec5967bb49ca815')")
      }

      // Only the two entity tables are dropped; room_master_table stays and is rewritten by
      // createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `prizes`")
        connection.execSQL("DROP TABLE IF EXISTS `draw_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks the invalidation tracker to this connection so later writes to prizes or
        // draw_history notify Flow observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes any FTS sync triggers before migrations alter tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // The Column arguments are name, SQL type, notNull, primary-key position and default. For
        // example, id is ("INTEGER", true, 1, null), meaning the first key column; every other
        // column has position 0.
        val _columnsPrizes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrizes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrizes.put("rankName", TableInfo.Column("rankName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrizes.put("rewardName", TableInfo.Column("rewardName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrizes.put("ballColorHex", TableInfo.Column("ballColorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrizes.put("initialCount", TableInfo.Column("initialCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrizes.put("remainingCount", TableInfo.Column("remainingCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrizes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrizes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPrizes: TableInfo = TableInfo("prizes", _columnsPrizes, _foreignKeysPrizes,
            _indicesPrizes)
        // read() loads the table's actual schema from the open connection. A mismatch in any
        // column, key, foreign key or index returns a failed result that prints both forms, and
        // that fails the open.
        val _existingPrizes: TableInfo = read(connection, "prizes")
        if (!_infoPrizes.equals(_existingPrizes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |prizes(com.example.data.PrizeEntity).
              | Expected:
              |""".trimMargin() + _infoPrizes + """
              |
              | Found:
              |""".trimMargin() + _existingPrizes)
        }
        // The same check runs for draw_history, but only after prizes has passed, because the
        // prizes failure returns early.
        val _columnsDrawHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDrawHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrawHistory.put("prizeId", TableInfo.Column("prizeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrawHistory.put("rankName", TableInfo.Column("rankName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrawHistory.put("rewardName", TableInfo.Column("rewardName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrawHistory.put("ballColorHex", TableInfo.Column("ballColorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrawHistory.put("drawTimestamp", TableInfo.Column("drawTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDrawHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDrawHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDrawHistory: TableInfo = TableInfo("draw_history", _columnsDrawHistory,
            _foreignKeysDrawHistory, _indicesDrawHistory)
        val _existingDrawHistory: TableInfo = read(connection, "draw_history")
        if (!_infoDrawHistory.equals(_existingDrawHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |draw_history(com.example.data.DrawHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoDrawHistory + """
              |
              | Found:
              |""".trimMargin() + _existingDrawHistory)
        }
        // Reached only when both tables match their expected schema exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because neither table has FTS shadow tables or views depending on it.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "prizes", "draw_history")
  }

  public override fun clearAllTables() {
    // The false argument means no foreign-key handling is needed. All rows in both tables are
    // deleted, but the tables themselves remain.
    super.performClear(false, "prizes", "draw_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Reports the converters GaraponDao_Impl declares, so Room can check that they were supplied
    // to the builder.
    _typeConvertersMap.put(GaraponDao::class, GaraponDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because version 1 defines no auto-migrations or specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun garaponDao(): GaraponDao = _garaponDao.value
}
