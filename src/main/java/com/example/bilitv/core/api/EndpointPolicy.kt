/*
 * Groups one endpoint's request rules into a single value: target, auth, CSRF, signing, headers,
 * business codes, retry class and an enabled flag.
 */
package com.example.bilitv.core.api

data class EndpointPolicy(
    val id: EndpointId,
    val host: BiliHost,
    val method: String,
    val path: String,
    val auth: AuthRequirement,
    val csrf: CsrfSpec?,
    val signing: SigningRequirement,
    val headerProfile: HeaderProfile,
    val businessCodes: Set<Int>,
    val retryClass: RetryClass,
    val enabled: Boolean,
)
