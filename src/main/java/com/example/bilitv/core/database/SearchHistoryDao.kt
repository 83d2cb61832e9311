/*
 * Room DAO for search history scoped by accountKey; reads return the newest twelve rows by
 * createdAt.
 */
package com.example.bilitv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SearchHistoryDao {
    @Query("SELECT * FROM search_history WHERE accountKey = :accountKey ORDER BY createdAt DESC LIMIT 12")
    suspend fun getRecent(accountKey: String): List<SearchHistoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: SearchHistoryEntity)

    @Query("DELETE FROM search_history WHERE accountKey = :accountKey AND keyword = :keyword")
    suspend fun deleteKeyword(accountKey: String, keyword: String)

    /**
     * Keeps the account's twelve newest ids by createdAt and deletes the rest, using the same
     * window as getRecent; e.g. an account with 15 rows loses its 3 oldest, and other accounts are
     * untouched.
     */
    @Query("DELETE FROM search_history WHERE accountKey = :accountKey AND id NOT IN (SELECT id FROM search_history WHERE accountKey = :accountKey ORDER BY createdAt DESC LIMIT 12)")
    suspend fun trimRecent(accountKey: String)

    @Query("DELETE FROM search_history WHERE accountKey = :accountKey")
    suspend fun clearAccount(accountKey: String)
}
