package com.example.bilitv.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Account-scoped search keyword record. */
@Entity(
    tableName = "search_history",
    indices = [Index(value = ["accountKey", "searchedAtEpochMs"], name = "index_search_history_accountKey_searchedAtEpochMs")],
)
public data class SearchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(defaultValue = "legacy") val accountKey: String,
    val keyword: String,
    val searchedAtEpochMs: Long,
)
