package com.example.bilitv.core.network

/**
 * Request tag for account-scoped endpoints.
 *
 * * [epoch] — account generation carried by the tagged request.
 */
data class AccountScopeTag(
    val epoch: Long,
)
