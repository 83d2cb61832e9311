/*
 * Screen snapshot holding the QR stage, seconds left before expiry and the last failure message.
 */
package com.example.bilitv.feature.login

import com.example.bilitv.core.model.QrLoginState

data class LoginUiState(
    val qrState: QrLoginState = QrLoginState.Creating,
    val countdown: Int = 180,
    val error: String? = null
)
