/*
 * Implements the database declared in BiliTvDatabase on top of Room's runtime. The open delegate
 * creates the three tables on a fresh install. On every open it checks the live schema against the
 * expected columns and indexes, so any migration that leaves a table different from the entity
 * fails loudly. The invalidation tracker, clear and converter hooks all use the same three table
 * names. DAO implementations are built lazily on first use and share this database instance.
 */
package com.example.bilitv.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class BiliTvDatabase_Impl : BiliTvDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still construct only one DAO,
   * and every later call returns that same object.
   */
  private val _playbackCheckpointDao: Lazy<PlaybackCheckpointDao> = lazy {
    PlaybackCheckpointDao_Impl(this)
  }

  private val _searchHistoryDao: Lazy<SearchHistoryDao> = lazy {
    SearchHistoryDao_Impl(this)
  }

  private val _contentCacheDao: Lazy<ContentCacheDao> = lazy {
    ContentCacheDao_Impl(this)
  }

  /**
   * Room calls this once to get the delegate that drives table creation, migration hooks and
   * schema validation.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the identity written into room_master_table and compared on open, so a
    // schema change made without raising the version is detected. The second value is passed
    // through to Room as it stands.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "37edbb58021873bf0dfb29c6c8ee6564", "1b25bf37392b2a09c544d4c72568abf9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key lets one contentKey have a separate checkpoint per accountKey.
        // The sortOrder default of 0 must match the DEFAULT clause in MIGRATION_3_4, or validation
        // fails on upgraded installs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playback_checkpoint` (`accountKey` TEXT NOT NULL, `contentKey` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `source` TEXT NOT NULL, `sessionId` TEXT, `seasonId` INTEGER, `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`accountKey`, `contentKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_playback_checkpoint_sort_order` ON `playback_checkpoint` (`sortOrder`)")
        // The 'legacy' default mirrors MIGRATION_4_5, so fresh and upgraded databases compare
        // equal in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `accountKey` TEXT NOT NULL DEFAULT 'legacy', `keyword` TEXT NOT NULL, `searchedAtEpochMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_search_history_accountKey_searchedAtEpochMs` ON `search_history` (`accountKey`, `searchedAtEpochMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_cache` (`cacheKey` TEXT NOT NULL, `contentJson` TEXT NOT NULL, `cachedAtEpochMs` INTEGER NOT NULL, `ttlMs` INTEGER NOT NULL, PRIMARY KEY(`cacheKey`))")
        // Row 42 holds the identity hash that Room reads back on later opens, and INSERT OR
        // REPLACE keeps that table to the single row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '37edbb58021873bf0dfb29c6c8ee6564')")
      }

      // Drops only the three entity tables. Room uses this when it rebuilds the database
      // destructively instead of migrating.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `playback_checkpoint`")
        connection.execSQL("DROP TABLE IF EXISTS `search_history`")
        connection.execSQL("DROP TABLE IF EXISTS `content_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers the change-tracking triggers on each open, so observers of these tables are
      // notified after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears any FTS sync triggers before migrations alter tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is compared in order: playback_checkpoint, search_history, then content_cache.
      // The first mismatch returns false with an Expected/Found message, and the later tables are
      // not checked.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPlaybackCheckpoint: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type, not-null, primary-key position and default.
        // Positions 1 and 2 here encode the composite key order accountKey, contentKey, and 0
        // means the column is not part of the key.
        _columnsPlaybackCheckpoint.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("contentKey", TableInfo.Column("contentKey", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("completed", TableInfo.Column("completed", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaybackCheckpoint.put("seasonId", TableInfo.Column("seasonId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, so "0" has to match the DEFAULT 0 that
        // MIGRATION_3_4 writes into the table definition.
        _columnsPlaybackCheckpoint.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaybackCheckpoint: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaybackCheckpoint: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index name, its uniqueness flag and its column order all take part in the
        // comparison. MIGRATION_3_4 must therefore create exactly this non-unique index name on
        // sortOrder.
        _indicesPlaybackCheckpoint.add(TableInfo.Index("index_playback_checkpoint_sort_order",
            false, listOf("sortOrder"), listOf("ASC")))
        val _infoPlaybackCheckpoint: TableInfo = TableInfo("playback_checkpoint",
            _columnsPlaybackCheckpoint, _foreignKeysPlaybackCheckpoint, _indicesPlaybackCheckpoint)
        // Reads what SQLite actually holds for the table: its columns, foreign keys and indexes.
        val _existingPlaybackCheckpoint: TableInfo = read(connection, "playback_checkpoint")
        // Any difference fails, including an extra or missing index, a changed default, or a
        // nullability that does not match.
        if (!_infoPlaybackCheckpoint.equals(_existingPlaybackCheckpoint)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |playback_checkpoint(com.example.bilitv.core.database.PlaybackCheckpointEntity).
              | Expected:
              |""".trimMargin() + _infoPlaybackCheckpoint + """
              |
              | Found:
              |""".trimMargin() + _existingPlaybackCheckpoint)
        }
        val _columnsSearchHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSearchHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The quoted "'legacy'" keeps its SQL quotes because defaults are compared as literal
        // text. A migration that omitted the DEFAULT would read back null here and fail.
        _columnsSearchHistory.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 0,
            "'legacy'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("keyword", TableInfo.Column("keyword", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("searchedAtEpochMs", TableInfo.Column("searchedAtEpochMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSearchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSearchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSearchHistory.add(TableInfo.Index("index_search_history_accountKey_searchedAtEpochMs",
            false, listOf("accountKey", "searchedAtEpochMs"), listOf("ASC", "ASC")))
        val _infoSearchHistory: TableInfo = TableInfo("search_history", _columnsSearchHistory,
            _foreignKeysSearchHistory, _indicesSearchHistory)
        val _existingSearchHistory: TableInfo = read(connection, "search_history")
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |search_history(com.example.bilitv.core.database.SearchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoSearchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingSearchHistory)
        }
        // content_cache declares no indexes, so an upgraded database must not carry any index on
        // this table either.
        val _columnsContentCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContentCache.put("cacheKey", TableInfo.Column("cacheKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("contentJson", TableInfo.Column("contentJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("cachedAtEpochMs", TableInfo.Column("cachedAtEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCache.put("ttlMs", TableInfo.Column("ttlMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContentCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContentCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContentCache: TableInfo = TableInfo("content_cache", _columnsContentCache,
            _foreignKeysContentCache, _indicesContentCache)
        val _existingContentCache: TableInfo = read(connection, "content_cache")
        if (!_infoContentCache.equals(_existingContentCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |content_cache(com.example.bilitv.core.database.ContentCacheEntity).
              | Expected:
              |""".trimMargin() + _infoContentCache + """
              |
              | Found:
              |""".trimMargin() + _existingContentCache)
        }
        // Reached only when all three tables matched, so the open proceeds.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so only the three base tables are watched for invalidation.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "playback_checkpoint",
        "search_history", "content_cache")
  }

  /**
   * The false argument tells Room there are no foreign keys to defer while it deletes from the
   * three tables.
   */
  public override fun clearAllTables() {
    super.performClear(false, "playback_checkpoint", "search_history", "content_cache")
  }

  /**
   * Maps each DAO to the converter classes it needs. Room checks this against the converters
   * supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PlaybackCheckpointDao::class,
        PlaybackCheckpointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SearchHistoryDao::class, SearchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContentCacheDao::class, ContentCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so Room expects no AutoMigrationSpec instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations. Every version step has to come from hand-written Migration
   * objects.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built DAO, so callers always receive the same instance.
   */
  public override fun playbackCheckpointDao(): PlaybackCheckpointDao = _playbackCheckpointDao.value

  public override fun searchHistoryDao(): SearchHistoryDao = _searchHistoryDao.value

  public override fun contentCacheDao(): ContentCacheDao = _contentCacheDao.value
}
