/*
 * Delegates entirely to the repository's restoreAccountAfterQrFailure.
 */
package com.example.bilitv.core.auth.impl

internal class RestoreAfterQrFailureStep(
    private val repository: WebQrSessionRepository
) {
    suspend operator fun invoke() {
        repository.restoreAccountAfterQrFailure()
    }
}
