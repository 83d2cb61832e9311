package com.example.bilitv.feature.mine

// Returns the flag unchanged
private suspend fun flagValue(value: Boolean): Boolean = value
