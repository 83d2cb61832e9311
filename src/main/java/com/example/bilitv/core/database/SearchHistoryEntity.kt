package com.example.bilitv.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Account-scoped search keyword record. */
@Entity(tableName = "search_history")
public data class SearchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val accountKey: String,
    val keyword: String,
    val searchedAtEpochMs: Long,
)
