/*
 * Retry categories; each EndpointPolicy carries exactly one in its retryClass field.
 */
package com.example.bilitv.core.api

enum class RetryClass {
    IDEMPOTENT_GET,
    WBI_GET,
    QR_POLL,
    NEVER_AUTOMATIC,
    NO_RETRY,
}
