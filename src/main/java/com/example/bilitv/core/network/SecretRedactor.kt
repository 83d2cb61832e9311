/*
 * Masks secrets in log text. The whole value of any Cookie or Authorization header line becomes
 * ***, then listed session fields followed by =, %3d or a colon keep their name and quotes but
 * lose their value.
 */
package com.example.bilitv.core.network

import kotlin.text.Regex

object SecretRedactor {
    private val sensitiveField = Regex(
        """(?i)(["']?(?:SESSDATA|bili_jct|DedeUserID(?:__ckMd5)?|qrcode_key|wbi_img|w_rid|access_key|refresh_token|csrf_token|buvid3|buvid4|b_nut)["']?\s*(?:=|%3d|:\s*)\s*)(["']?)([^"'&;\s,}]+)(\2)"""
    )

    private val cookieHeader = Regex("""(?im)(\bcookie\s*:\s*)[^\r\n]*""")
    private val authorizationHeader = Regex("""(?im)(\bauthorization\s*:\s*)[^\r\n]*""")

    fun redact(message: String): String =
        message
            .replace(cookieHeader) { "${it.groupValues[1]}***" }
            .replace(authorizationHeader) { "${it.groupValues[1]}***" }
            .replace(sensitiveField) {
                // Group 2 captures an optional opening quote and group 4 must repeat it, so
                // SESSDATA='abc' becomes SESSDATA='***'.
                val quote = it.groupValues[2]
                "${it.groupValues[1]}$quote***$quote"
            }
}
