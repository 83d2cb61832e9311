/*
 * Serializable login state: a flag plus user id, name and avatar URL, each of which may be null.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserSession(
    val isLoggedIn: Boolean,
    val userId: String?,
    val userName: String?,
    val avatarUrl: String?
)
