package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two key image URLs of nav's wbi_img; WbiSigner.keyFromUrl takes each file name as a key.
 */
@Serializable
data class WbiImg(
    @SerialName("img_url")
    val imgUrl: String,
    @SerialName("sub_url")
    val subUrl: String,
)
