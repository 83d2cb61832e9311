/*
 * Data access for the search_history table, where every row belongs to one account. Each method
 * runs its SQL through performSuspending on the RoomDatabase passed to the constructor. One insert
 * adapter is built in init and reused for every insert. insert writes or replaces a row, getRecent
 * reads an account's newest 12 rows, trimRecent deletes every row outside those same 12, and
 * deleteKeyword and clearAccount remove rows. insert never trims, so an account only stays at 12
 * rows if trimRecent runs after inserts.
 */
package com.example.bilitv.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SearchHistoryDao_Impl(
  __db: RoomDatabase,
) : SearchHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSearchHistoryEntity: EntityInsertAdapter<SearchHistoryEntity>
  init {
    this.__db = __db
    // The adapter holds the INSERT text and the binding of the four entity fields to placeholders
    // 1 to 4. The bind order in bind() must follow the column list in createQuery, or values land
    // in the wrong columns.
    this.__insertAdapterOfSearchHistoryEntity = object : EntityInsertAdapter<SearchHistoryEntity>() {
      // nullif turns an id of 0, the entity default, into NULL so SQLite assigns a new rowid. Any
      // nonzero id is inserted as given, and a clash with an existing row replaces that row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `search_history` (`id`,`accountKey`,`keyword`,`searchedAtEpochMs`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SearchHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.accountKey)
        statement.bindText(3, entity.keyword)
        statement.bindLong(4, entity.searchedAtEpochMs)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. The adapter's result is dropped,
   * so the caller never sees the assigned rowid.
   */
  public override suspend fun insert(history: SearchHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSearchHistoryEntity.insert(_connection, history)
  }

  public override suspend fun getRecent(accountKey: String): List<SearchHistoryEntity> {
    // The limit of 12 matches trimRecent. Rows with equal searchedAtEpochMs have no defined order
    // between them.
    val _sql: String = "SELECT * FROM search_history WHERE accountKey = ? ORDER BY searchedAtEpochMs DESC LIMIT 12"
    // This query is read-only and runs outside a transaction. Each column index is looked up once,
    // before the loop, so a missing column throws here and not per row. An account with no rows
    // gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfKeyword: Int = getColumnIndexOrThrow(_stmt, "keyword")
        val _columnIndexOfSearchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "searchedAtEpochMs")
        val _result: MutableList<SearchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SearchHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpKeyword: String
          _tmpKeyword = _stmt.getText(_columnIndexOfKeyword)
          val _tmpSearchedAtEpochMs: Long
          _tmpSearchedAtEpochMs = _stmt.getLong(_columnIndexOfSearchedAtEpochMs)
          _item = SearchHistoryEntity(_tmpId,_tmpAccountKey,_tmpKeyword,_tmpSearchedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the prepared statement even when binding, a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteKeyword(accountKey: String, keyword: String) {
    // COLLATE NOCASE applies only to the keyword comparison. Deleting "Cat" also removes that
    // account's "cat" and "CAT" rows, but accountKey must still match exactly. SQLite's NOCASE
    // folds only ASCII letters. Every matching row is deleted, and no match is not an error.
    val _sql: String = "DELETE FROM search_history WHERE accountKey = ? AND keyword = ? COLLATE NOCASE"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, keyword)
        // One step runs the DELETE. Its Boolean result is ignored because a DELETE yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trimRecent(accountKey: String) {
    // Keeps the 12 newest rows of one account and deletes the rest. For example, 25 rows delete
    // the 13 oldest, and 12 or fewer delete nothing. Other accounts are untouched. The same
    // accountKey is bound to both placeholders.
    val _sql: String = """
        |DELETE FROM search_history
        |        WHERE accountKey = ? AND id NOT IN (
        |            SELECT id FROM search_history WHERE accountKey = ?
        |            ORDER BY searchedAtEpochMs DESC LIMIT 12
        |        )
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAccount(accountKey: String) {
    // One statement removes all of one account's rows and leaves other accounts' rows untouched.
    val _sql: String = "DELETE FROM search_history WHERE accountKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to Long or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
