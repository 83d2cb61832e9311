package com.example.bilitv.core.player

/**
 * Outcome of applying an audio leveling mode to the current audio session.
 */
enum class AudioLevelingResult {
    OFF,
    NO_SESSION,
    ENABLED,
    FAILED,
}
