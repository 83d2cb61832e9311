/*
 * Holds the nav payload fields; each is nullable with a null default, so missing JSON keys decode
 * without error.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NavData(
    @SerialName("wbi_img")
    val wbiImg: WbiImg? = null,
    @SerialName("isLogin")
    val isLogin: Boolean? = null,
    val mid: Long? = null,
    val uname: String? = null,
    val face: String? = null,
)
