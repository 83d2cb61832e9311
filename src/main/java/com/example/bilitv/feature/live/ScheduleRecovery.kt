package com.example.bilitv.feature.live

import kotlinx.coroutines.delay

// Reloads after a delay growing with the attempt, unless the room or load generation changed meanwhile.
internal suspend fun scheduleRecovery(attempt: Int, roomId: Long, model: LivePlayerViewModel, failedGeneration: Long) {
    // Attempt 1 waits 750 ms, attempt 3 waits 2250 ms.
    delay(attempt * 750L)
    // A room switch or newer load makes this retry obsolete.
    if (roomId != model.currentRoomId || failedGeneration != model.loadGeneration) return
    model.recoveryJob = null
    model.loadAndPlay()
}
