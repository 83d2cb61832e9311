package com.example.bilitv.core.model

/** One search suggestion: the keyword to search for and the server's suggestion type. */
data class SearchSuggestion(
    val keyword: String,
    val type: String
)
