/*
 * Sealed states of a QR-code login; both waiting states carry the code's url and key, and a
 * failure says whether retry is allowed.
 */
package com.example.bilitv.core.model

sealed interface QrLoginState {
    data object Creating : QrLoginState
    data class WaitingScan(val url: String, val key: String) : QrLoginState
    data class WaitingConfirm(val url: String, val key: String) : QrLoginState
    data object Success : QrLoginState
    data object Expired : QrLoginState
    data class Failed(val retryable: Boolean, val message: String) : QrLoginState
}
