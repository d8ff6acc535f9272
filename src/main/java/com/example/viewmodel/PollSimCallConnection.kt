package com.example.viewmodel

import com.example.model.SimCallPhase
import kotlinx.coroutines.delay

// Counts the simulated call down once a second while it stays connected, then ends it
// if it is still connected when the time runs out.
internal suspend fun AppViewModel.pollSimCallConnection(maxSeconds: Int) {
    var remaining = maxSeconds
    while (remaining > 0) {
        val c = _uiState.value.simCall
        if (c?.phase != SimCallPhase.CONNECTED) break
        delay(1_000)
        remaining -= 1
        // Retry until the update is applied to the latest state.
        while (true) {
            val current = _uiState.value
            // secondsLeft receives the seconds left. For example, maxSeconds 30 gives 29 after
            // the first tick.
            val next = current.copy(simCall = current.simCall?.copy(secondsLeft = remaining))
            if (_uiState.compareAndSet(current, next)) break
        }
    }
    // Skipped if the call left CONNECTED during the countdown. With maxSeconds of zero or less, a
    // connected call ends at once.
    if (_uiState.value.simCall?.phase == SimCallPhase.CONNECTED) {
        markSimCallEnded()
    }
}
