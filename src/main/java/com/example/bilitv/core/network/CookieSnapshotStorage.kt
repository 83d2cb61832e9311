/*
 * Contract for reading and writing encrypted cookie snapshots, both global and per account, along
 * with clear operations and a legacy read.
 */
package com.example.bilitv.core.network

interface CookieSnapshotStorage {
    /**
     * CookieStoreStateRegistry keys the shared in-memory state by this value, so storages
     * reporting the same identity share one state.
     */
    val storageIdentity: Any get() = this
    fun readEncryptedSnapshot(): String?
    fun writeEncryptedSnapshot(value: String)
    fun readAccountSnapshot(accountId: String): String?
    fun writeAccountSnapshot(accountId: String, value: String)
    fun clear()
    fun clearAccount(accountId: String)
    fun removeAccountSnapshot(accountId: String)
    fun readLegacySnapshot(): String?
}
