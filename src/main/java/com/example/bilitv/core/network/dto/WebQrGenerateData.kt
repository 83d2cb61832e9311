package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The QR code's content URL and the key that later polls send.
 */
@Serializable
data class WebQrGenerateData(
    val url: String,
    @SerialName("qrcode_key")
    val qrcodeKey: String,
)
