/*
 * Room entity for the playback_checkpoint table, holding one row per accountKey and contentKey.
 * That composite key is what INSERT OR REPLACE in the DAO collides on, and sortOrder is indexed
 * for the DAO's ORDER BY.
 */
package com.example.bilitv.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "playback_checkpoint",
    primaryKeys = ["accountKey", "contentKey"],
    indices = [Index(value = ["sortOrder"], name = "index_playback_checkpoint_sort_order")],
)
data class PlaybackCheckpointEntity(
    val accountKey: String,
    val contentKey: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtEpochMs: Long,
    val completed: Boolean,
    val source: String,
    val sessionId: String?,
    val seasonId: Long? = null,
    // 排序字段，越新写入的记录值越大
    @ColumnInfo(defaultValue = "0") val sortOrder: Long = 0,
)
