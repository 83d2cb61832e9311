/*
 * Room entity for the content_cache table: one row per cacheKey, with cachedAtEpochMs and ttlMs
 * stored beside the JSON.
 */
package com.example.bilitv.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "content_cache")
data class ContentCacheEntity(
    @PrimaryKey
    val cacheKey: String,
    val contentJson: String, // 序列化后的内容 JSON
    val cachedAtEpochMs: Long, // 缓存写入的时间戳
    val ttlMs: Long, // 缓存的理论过期时长
)
