/*
 * Calls AppViewModel's transcript merge and countdown directly, with no UI and no Backend. The
 * countdown test writes _uiState itself to start from a connected call with three seconds left, so
 * it skips how a call is opened.
 */
package com.example.viewmodel

import com.example.model.SimCallLine
import com.example.model.SimCallPhase
import com.example.model.SimCallState
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The rules the test call rests on: merging transcript segments, and the countdown ending a connected call.
@RunWith(RobolectricTestRunner::class)
class SimCallRulesTest {
    @Test
    fun mergeTranscriptUpdatesByIdAndAppendsNewLines() {
        val lines = listOf(SimCallLine("a", "Hel", isAgent = true, isFinal = false))
        // Line "a" is updated in place and keeps isAgent true even with remote false. Line "b" is
        // new, so it is appended with isAgent taken from remote (false) and its own isFinal.
        val merged = AppViewModel.mergeTranscript(lines, listOf(Triple("a", "Hello!", true), Triple("b", "Hi", false)), remote = false)
        assertEquals(
            listOf(SimCallLine("a", "Hello!", isAgent = true, isFinal = true), SimCallLine("b", "Hi", isAgent = false, isFinal = false)),
            merged,
        )
        // With remote true, a segment added to an empty list becomes an agent line.
        assertEquals(listOf(SimCallLine("c", "Yes", isAgent = true, isFinal = true)),
            AppViewModel.mergeTranscript(emptyList(), listOf(Triple("c", "Yes", true)), remote = true))
    }

    @Test
    fun countdownEndsAConnectedCall() = runTest {
        val model = AppViewModel(RuntimeEnvironment.getApplication())
        model._uiState.value = model._uiState.value.copy(simCall = SimCallState("Courtney", SimCallPhase.CONNECTED, secondsLeft = 3))
        // Polling for three seconds from three seconds left ends the call: the phase is ENDED and
        // secondsLeft stops at 0 rather than going below it.
        model.pollSimCallConnection(3)
        val call = model.uiState.value.simCall!!
        assertEquals(SimCallPhase.ENDED, call.phase)
        assertEquals(0, call.secondsLeft)
    }
}
