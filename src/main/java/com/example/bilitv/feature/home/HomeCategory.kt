/*
 * Home tab descriptor; channelRid stays null unless a channel is given.
 */
package com.example.bilitv.feature.home

data class HomeCategory(
    val id: String,
    val name: String,
    val channelRid: Int? = null,
)
