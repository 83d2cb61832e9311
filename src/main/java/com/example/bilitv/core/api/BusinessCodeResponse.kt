/*
 * Common shape for responses carrying a numeric business code and message, implemented by
 * BiliEnvelope.
 */
package com.example.bilitv.core.api

interface BusinessCodeResponse {
    val code: Int
    val message: String
}
