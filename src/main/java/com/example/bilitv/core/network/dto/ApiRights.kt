/*
 * Reads the is_cooperation JSON field into an Int, which is 0 when the field is absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiRights(@SerialName("is_cooperation") val isCooperation: Int = 0)
