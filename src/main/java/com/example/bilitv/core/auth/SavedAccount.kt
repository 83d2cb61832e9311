/*
 * Identity and display data of one stored account; avatarUrl may be null.
 */
package com.example.bilitv.core.auth

data class SavedAccount(
    val userId: String,
    val userName: String,
    val avatarUrl: String?,
)
