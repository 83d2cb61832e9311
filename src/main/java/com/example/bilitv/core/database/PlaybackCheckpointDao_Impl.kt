/*
 * Implements PlaybackCheckpointDao against Room's connection API. Each method runs its SQL inside
 * performSuspending on the held RoomDatabase, prepares a statement on the connection it is given,
 * binds arguments by 1-based position and closes the statement in a finally block. The two Boolean
 * arguments to performSuspending are read-only and in-transaction, so both readers run read-only
 * with no transaction and all three writers run writable inside one. Readers map columns by name
 * into PlaybackCheckpointEntity, turn the integer completed column into a Boolean and null-check
 * sessionId and seasonId. Each SQL string carries the same text as the matching @Query on the
 * interface.
 */
package com.example.bilitv.core.database

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
    "UNCHECKED_CAST",
    "ktlint:standard:function-naming",
    "ktlint:standard:no-multi-spaces",
    "ktlint:standard:property-naming",
)
/**
 * Keeps only the database handle; every method reads or writes SQLite directly, so no state is
 * held between calls.
 */
class PlaybackCheckpointDao_Impl(__db: RoomDatabase) : PlaybackCheckpointDao {
    private val __db: RoomDatabase

    init {
        this.__db = __db
    }

    /**
     * Matches on both columns of the composite primary key, so at most one row can come back; null
     * means there is no checkpoint for that pair.
     */
    override suspend fun getByContentKey(
        accountKey: String,
        contentKey: String
    ): PlaybackCheckpointEntity? {
        val _sql =
            "SELECT * FROM playback_checkpoint WHERE accountKey = ? AND contentKey = ?"
        return performSuspending(
            __db,
            true,
            false
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the statement even if binding, column lookup or reading
            // throws.
            try {
                // Indexes are 1-based and follow the order of the ? placeholders: accountKey
                // first, contentKey second.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, accountKey)
                _argIndex = 2
                _stmt.bindText(_argIndex, contentKey)
                // Columns are found by name, so the order in which SELECT * returns them does not
                // matter; a column missing from the table makes this throw before any row is read.
                val _columnIndexOfAccountKey: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "accountKey"
                    )
                val _columnIndexOfContentKey: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "contentKey"
                    )
                val _columnIndexOfPositionMs: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "positionMs"
                    )
                val _columnIndexOfDurationMs: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "durationMs"
                    )
                val _columnIndexOfUpdatedAtEpochMs: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "updatedAtEpochMs"
                    )
                val _columnIndexOfCompleted: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "completed"
                    )
                val _columnIndexOfSource: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "source"
                    )
                val _columnIndexOfSessionId: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "sessionId"
                    )
                val _columnIndexOfSeasonId: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "seasonId"
                    )
                val _columnIndexOfSortOrder: Int =
                    getColumnIndexOrThrow(
                        _stmt,
                        "sortOrder"
                    )
                val _result: PlaybackCheckpointEntity?
                if (_stmt.step()) {
                    val _tmpAccountKey: String
                    _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
                    val _tmpContentKey: String
                    _tmpContentKey = _stmt.getText(_columnIndexOfContentKey)
                    val _tmpPositionMs: Long
                    _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpUpdatedAtEpochMs: Long
                    _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
                    val _tmpCompleted: Boolean
                    val _tmp: Int
                    // completed is stored as an integer and any non-zero value reads as true, e.g.
                    // 1 gives true and 0 gives false, matching how upsert writes it.
                    _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
                    _tmpCompleted = _tmp != 0
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpSessionId: String?
                    if (_stmt.isNull(_columnIndexOfSessionId)) {
                        _tmpSessionId = null
                    } else {
                        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    }
                    val _tmpSeasonId: Long?
                    if (_stmt.isNull(_columnIndexOfSeasonId)) {
                        _tmpSeasonId = null
                    } else {
                        _tmpSeasonId = _stmt.getLong(_columnIndexOfSeasonId)
                    }
                    val _tmpSortOrder: Long
                    // sortOrder is read as a plain Long; the entity gives the column a default of
                    // 0, and upsert always writes a value.
                    _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
                    _result =
                        PlaybackCheckpointEntity(
                            _tmpAccountKey, _tmpContentKey, _tmpPositionMs,
                            _tmpDurationMs, _tmpUpdatedAtEpochMs, _tmpCompleted,
                            _tmpSource, _tmpSessionId, _tmpSeasonId, _tmpSortOrder,
                        )
                } else {
                    _result = null
                }
                // The labelled return hands the entity, or null, out of the lambda as the result
                // of performSuspending.
                return@performSuspending _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists the account's unfinished checkpoints that have some progress, most recently upserted
     * first, using the same column mapping as getByContentKey written inline.
     */
    override suspend fun getRecentIncomplete(
        accountKey: String,
        limit: Int
    ): List<PlaybackCheckpointEntity> {
        // The newlines and indentation inside the string are ordinary whitespace to SQLite and do
        // not change the query.
        val _sql: String =
            "SELECT * FROM playback_checkpoint\n" +
                "            WHERE accountKey = ? AND completed = 0 AND positionMs > 0\n" +
                "            ORDER BY sortOrder DESC, updatedAtEpochMs DESC\n" +
                "            LIMIT ?"

        return performSuspending(
            __db,
            true,
            false
        ) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, accountKey)
                // limit is bound as the LIMIT value: 5 returns at most 5 rows, 0 returns an empty
                // list, and a negative value means no upper bound in SQLite.
                _stmt.bindLong(2, limit.toLong())
                val _columnIndexOfAccountKey =
                    getColumnIndexOrThrow(_stmt, "accountKey")
                val _columnIndexOfContentKey =
                    getColumnIndexOrThrow(_stmt, "contentKey")
                val _columnIndexOfPositionMs =
                    getColumnIndexOrThrow(_stmt, "positionMs")
                val _columnIndexOfDurationMs =
                    getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfUpdatedAtEpochMs =
                    getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
                val _columnIndexOfCompleted =
                    getColumnIndexOrThrow(_stmt, "completed")
                val _columnIndexOfSource =
                    getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfSessionId =
                    getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfSeasonId =
                    getColumnIndexOrThrow(_stmt, "seasonId")
                val _columnIndexOfSortOrder =
                    getColumnIndexOrThrow(_stmt, "sortOrder")

                val _result = mutableListOf<PlaybackCheckpointEntity>()
                // Each step yields the next row in ORDER BY order, highest sortOrder first with
                // updatedAtEpochMs breaking ties; the loop ends when step returns false.
                while (_stmt.step()) {
                    // Arguments follow the entity's constructor order; completed uses the non-zero
                    // test, and the two nullable columns are NULL-checked before they are read.
                    val _item = PlaybackCheckpointEntity(
                        _stmt.getText(_columnIndexOfAccountKey),
                        _stmt.getText(_columnIndexOfContentKey),
                        _stmt.getLong(_columnIndexOfPositionMs),
                        _stmt.getLong(_columnIndexOfDurationMs),
                        _stmt.getLong(_columnIndexOfUpdatedAtEpochMs),
                        _stmt.getLong(_columnIndexOfCompleted).toInt() != 0,
                        _stmt.getText(_columnIndexOfSource),
                        if (_stmt.isNull(_columnIndexOfSessionId)) null else _stmt.getText(
                            _columnIndexOfSessionId
                        ),
                        if (_stmt.isNull(_columnIndexOfSeasonId)) null else _stmt.getLong(
                            _columnIndexOfSeasonId
                        ),
                        _stmt.getLong(_columnIndexOfSortOrder)
                    )
                    _result.add(_item)
                }
                // When no rows match, the list is empty rather than null.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Inserts or replaces the checkpoint for this account and content and stamps it with a
     * sortOrder above every existing row, so it sorts ahead of all earlier writes.
     */
    override suspend fun upsert(
        accountKey: String,
        contentKey: String,
        positionMs: Long,
        durationMs: Long,
        updatedAtEpochMs: Long,
        completed: Boolean,
        source: String,
        sessionId: String?,
        seasonId: Long?,
    ) {
        // The SELECT uses MAX with no GROUP BY over the whole table, so it yields exactly one row
        // even when the table is empty: an empty table gives sortOrder 1, and a maximum of 7 gives
        // 8, even when the row holding 7 is the one being replaced. The maximum spans all
        // accounts, and OR REPLACE on the (accountKey, contentKey) key removes the old row before
        // the new one is inserted.
        val _sql =
            "INSERT OR REPLACE INTO playback_checkpoint\n" +
                "            (accountKey, contentKey, positionMs, durationMs, updatedAtEpochMs, completed,\n" +
                "             source, sessionId, seasonId, sortOrder)\n" +
                "            SELECT ?, ?, ?, ?, ?,\n" +
                "                   ?, ?, ?, ?,\n" +
                "                   COALESCE(MAX(sortOrder), 0) + 1\n" +
                "            FROM playback_checkpoint"
        performSuspending(
            __db,
            false,
            true
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Nine placeholders are bound in column order; sortOrder has none because the
                // SELECT computes it.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, accountKey)
                _argIndex = 2
                _stmt.bindText(_argIndex, contentKey)
                _argIndex = 3
                _stmt.bindLong(
                    _argIndex,
                    positionMs
                )
                _argIndex = 4
                _stmt.bindLong(
                    _argIndex,
                    durationMs
                )
                _argIndex = 5
                _stmt.bindLong(
                    _argIndex,
                    updatedAtEpochMs
                )
                _argIndex = 6
                val _tmp: Int
                // The Boolean is stored as 1 or 0, the form the readers turn back into a Boolean
                // with a non-zero test.
                _tmp = if (completed) {
                    1
                } else {
                    0
                }
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 7
                _stmt.bindText(_argIndex, source)
                _argIndex = 8
                // A null sessionId is bound as SQL NULL so that it reads back as null.
                if (sessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, sessionId)
                }
                _argIndex = 9
                // seasonId works the same way: null stays NULL rather than becoming a number.
                if (seasonId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(
                        _argIndex,
                        seasonId
                    )
                }
                // One step runs the insert; the statement returns no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
            Unit
        }
    }

    /**
     * Deletes every checkpoint of one account. Rows of other accounts remain, and because
     * sortOrder is taken across the whole table, later upserts keep numbering above them.
     */
    override suspend fun clearAccount(accountKey: String) {
        val _sql = "DELETE FROM playback_checkpoint WHERE accountKey = ?"
        performSuspending(
            __db,
            false,
            true
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, accountKey)
                // An account with no rows is not an error; the delete just removes nothing.
                _stmt.step()
                return@performSuspending Unit
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties the table for every account; with no rows left, the next upsert starts sortOrder
     * again at 1.
     */
    override suspend fun clearAll() {
        val _sql = "DELETE FROM playback_checkpoint"
        performSuspending(
            __db,
            false,
            true
        ) { _connection: SQLiteConnection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
                return@performSuspending Unit
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        /**
         * Returns an empty list: the column mapping in this class reads and writes only text and
         * integers, so no type converters are listed.
         */
        fun getRequiredConverters(): List<KClass<*>> =
            emptyList<KClass<*>>()
    }
}
