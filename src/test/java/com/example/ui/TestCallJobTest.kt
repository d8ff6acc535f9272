/*
 * Drives the test call through MainActivity against the in-memory Backend. Both tests share
 * openCallsTab, which signs in and waits on the Calls tab before anything is tapped. The first
 * test then reaches past the UI into the newest Room in Room.created and emits speaker and
 * transcription events on it, playing both the agent and the local participant. It checks the
 * dialog text, the microphone flag on the room and that the room is disconnected after the end
 * tap. The second test stops the Backend before the tap, and the @After stop runs after either
 * test.
 */
package com.example.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import com.example.TestApp
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.waitForTag
import com.example.waitForText
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.TranscriptionSegment
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The test call from the Calls tab, fed by the LiveKit stand-in room; and a start that fails.
@RunWith(RobolectricTestRunner::class)
class TestCallJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    private fun openCallsTab() {
        // Without a subscription, sign-in stops at the trial wall (see SessionJobsTest), so the
        // Calls tab would never appear.
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        compose.waitForTag("nav_tab_calls")
        compose.onNodeWithTag("nav_tab_calls").performClick()
        // Waiting for the button's tag lets the tab finish composing before the tests click it.
        compose.waitForTag("calls_test_call_btn")
    }

    @Test
    fun testCallShowsTranscriptMutesAndEnds() {
        openCallsTab()
        compose.onNodeWithTag("calls_test_call_btn").performClick()
        compose.waitForTag("sim_call_mute_btn")
        compose.onNodeWithText("Test call with Courtney").assertIsDisplayed()
        compose.onNodeWithText("2:00 left", substring = true).assertIsDisplayed()

        // The room the call just opened is taken as the newest one created, so nothing else may
        // create a Room between the tap and this line.
        val room = Room.created.last()
        val agent = RemoteParticipant("agent")
        room.emit(RoomEvent.ActiveSpeakersChanged(room, listOf(agent)))
        // Both segments share the id "s1", the first not final and the second final, so the later
        // text should replace the line rather than add one; only the final text is checked.
        room.emit(RoomEvent.TranscriptionReceived(room, listOf(TranscriptionSegment("s1", "Hi, this is", false)), agent))
        room.emit(RoomEvent.TranscriptionReceived(room, listOf(TranscriptionSegment("s1", "Hi, this is Courtney.", true)), agent))
        // Sending the segment as the local participant makes it the caller's line rather than the
        // agent's.
        room.emit(RoomEvent.TranscriptionReceived(room, listOf(TranscriptionSegment("u1", "Do you fix boilers?", true)), room.localParticipant))
        // The last line emitted is awaited first, so the earlier lines are surely on screen when
        // they are asserted.
        compose.waitForText("Do you fix boilers?")
        compose.onNodeWithText("Hi, this is Courtney.").assertIsDisplayed()
        compose.onNodeWithText("Courtney is speaking").assertIsDisplayed()

        compose.onNodeWithTag("sim_call_mute_btn").performClick()
        compose.waitForText("Unmute", substring = true)
        // The mute must reach the room's local participant, not only flip the button's label.
        assertFalse(room.localParticipant.isMicrophoneEnabled)

        compose.onNodeWithTag("sim_call_end_btn").performClick()
        compose.waitUntil { compose.onAllNodesWithTag("sim_call_dialog").fetchSemanticsNodes().isEmpty() }
        assertFalse(room.isConnected)
    }

    @Test
    fun unreachableBackendLeavesTheCallFailed() {
        openCallsTab()
        // With the server down, the start request cannot connect, so the dialog shows its error
        // state instead of a connected call.
        Backend.stop()
        compose.onNodeWithTag("calls_test_call_btn").performClick()
        compose.waitForTag("sim_call_error")
        compose.onNodeWithText("Call failed").assertIsDisplayed()
        compose.onNodeWithTag("sim_call_end_btn").performClick()
        compose.waitUntil { compose.onAllNodesWithTag("sim_call_dialog").fetchSemanticsNodes().isEmpty() }
    }
}
