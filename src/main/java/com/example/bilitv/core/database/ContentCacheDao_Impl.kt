/*
 * Room implementation of ContentCacheDao that runs each call through performSuspending on the
 * shared database. Writes use a prepared INSERT OR REPLACE adapter, and reads prepare, bind, step
 * and close a statement by hand. The flags passed to performSuspending choose between a read-only
 * connection and a write transaction.
 */
package com.example.bilitv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ContentCacheDao_Impl(
  __db: RoomDatabase,
) : ContentCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfContentCacheEntity: EntityInsertAdapter<ContentCacheEntity>
  init {
    this.__db = __db
    // Binds the entity fields into 1-based slots in the same order as the column list in the
    // query. Reordering one side without the other would store values in the wrong columns.
    this.__insertAdapterOfContentCacheEntity = object : EntityInsertAdapter<ContentCacheEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `content_cache` (`cacheKey`,`contentJson`,`cachedAtEpochMs`,`ttlMs`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContentCacheEntity) {
        statement.bindText(1, entity.cacheKey)
        statement.bindText(2, entity.contentJson)
        statement.bindLong(3, entity.cachedAtEpochMs)
        statement.bindLong(4, entity.ttlMs)
      }
    }
  }

  /**
   * The flags mean a writable connection inside a transaction. REPLACE deletes any row with the
   * same cacheKey before inserting the new one.
   */
  public override suspend fun upsert(cache: ContentCacheEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfContentCacheEntity.insert(_connection, cache)
  }

  public override suspend fun getByKey(cacheKey: String): ContentCacheEntity? {
    val _sql: String = "SELECT * FROM content_cache WHERE cacheKey = ?"
    // Runs read-only and outside a transaction, since only a single SELECT is executed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cacheKey)
        // Columns are looked up by name because SELECT * gives no fixed order. A missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfContentJson: Int = getColumnIndexOrThrow(_stmt, "contentJson")
        val _columnIndexOfCachedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "cachedAtEpochMs")
        val _columnIndexOfTtlMs: Int = getColumnIndexOrThrow(_stmt, "ttlMs")
        val _result: ContentCacheEntity?
        if (_stmt.step()) {
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpContentJson: String
          _tmpContentJson = _stmt.getText(_columnIndexOfContentJson)
          val _tmpCachedAtEpochMs: Long
          _tmpCachedAtEpochMs = _stmt.getLong(_columnIndexOfCachedAtEpochMs)
          val _tmpTtlMs: Long
          _tmpTtlMs = _stmt.getLong(_columnIndexOfTtlMs)
          _result = ContentCacheEntity(_tmpCacheKey,_tmpContentJson,_tmpCachedAtEpochMs,_tmpTtlMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step executes the DELETE. The comparison is strict: with cachedAtEpochMs 1000 and
   * ttlMs 500, a row survives at nowMs 1500 and is removed at nowMs 1501.
   */
  public override suspend fun clearExpired(nowMs: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM content_cache WHERE cachedAtEpochMs + ttlMs < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, nowMs)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
