/*
 * Robolectric UI tests of the receptionist tab under the courtney tags: the greeting and
 * languages, the talk demo, and the voice settings dialog. Each test starts an active
 * subscription, signs in, opens the tab and waits until the live status line shows. Saved settings
 * are read straight from the first account row the backend holds in memory. Media playback is
 * faked through ShadowMediaPlayer, whose info provider is set before any preview so the player has
 * a duration.
 */
package com.example.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.TestApp
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.waitForTag
import com.example.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

// The receptionist tab, the talk demo and the voice settings through the real UI.
@RunWith(RobolectricTestRunner::class)
class ReceptionistJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    /**
     * Waiting for the live text means the tab has its settings loaded before anything is tapped.
     */
    private fun openReceptionistTab() {
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        compose.waitForTag("nav_tab_courtney")
        compose.onNodeWithTag("nav_tab_courtney").performClick()
        compose.waitForText("Courtney is live and answering calls")
    }

    private fun tapOnScreen(tag: String) {
        // The screen scrolls, so the target is brought into view first and the click lands on it.
        compose.onNodeWithTag("courtney_screen").performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    /**
     * Reads the backend's in-memory row directly rather than through the API, so each call sees
     * the latest saved values.
     */
    private fun row() = Backend.accounts.first().row

    @Test
    fun receptionistTabShowsNameGreetingAndLanguages() {
        openReceptionistTab()
        compose.onNodeWithTag("courtney_screen").performScrollToNode(hasTestTag("courtney_languages"))
        // The greeting includes the business name taken from the account.
        compose.onNodeWithText("Thanks for calling Maple Plumbing & Heating!", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Speaks: English, French").assertIsDisplayed()
        compose.onNodeWithTag("courtney_screen").performScrollToNode(hasTestTag("courtney_test_call_btn"))
        compose.onNodeWithTag("courtney_test_call_btn").assertIsDisplayed()
    }

    @Test
    fun talkDemoAnswersFromTheBusinessHours() {
        openReceptionistTab()
        tapOnScreen("courtney_talk_btn")
        compose.waitForTag("talk_dialog")
        compose.onNodeWithTag("talk_input").performTextInput("What are your hours?")
        compose.onNodeWithTag("talk_send_btn").performClick()
        // The answer repeats the account's business hours: weekdays 8 to 5 and Saturday 9 to 1.
        compose.waitForText("We're open Mon-Fri 8:00 AM - 5:00 PM, Sat 9:00 AM - 1:00 PM.")
        // The owner's question stays in the conversation next to the answer.
        compose.onNodeWithText("What are your hours?").assertIsDisplayed()
        compose.onNodeWithTag("close_talk_btn").performClick()
        // Closing removes the dialog from the tree entirely.
        compose.waitUntil { compose.onAllNodesWithTag("talk_dialog").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun voiceSettingsSaveAndPreviewPlays() {
        // Gives every source a 60 s duration so that previews can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        openReceptionistTab()
        tapOnScreen("courtney_voice_btn")
        compose.waitForTag("voice_config_dialog")

        compose.onNodeWithTag("voice_option_aura-luna").performClick()
        compose.waitForTag("voice_live_applied")
        // Picking a voice saves it at once: the applied marker appears and the row's voice_id
        // follows.
        compose.waitUntil(10_000) { row().optString("voice_id") == "aura-luna" }

        // With the tone's speed on, Reset gives the reset tone's suggested speed.
        compose.onNodeWithTag("voice_config_list").performScrollToNode(hasTestTag("voice_reset_btn"))
        compose.onNodeWithTag("voice_suggested_speed_switch").performClick()
        compose.onNodeWithTag("voice_reset_btn").performClick()
        compose.waitUntil(10_000) { row().optString("voice_tone") == "WARM_ENGAGING" }
        // 0.95× is the speed the reset tone suggests, shown because the switch was turned on
        // before Reset.
        compose.onNodeWithTag("voice_speed_value").assertTextEquals("0.95×")

        // French is one of the seed's languages, so it gets its own voice.
        compose.onNodeWithTag("voice_config_list").performScrollToNode(hasTestTag("voice_option_aura-fr-louis"))
        compose.onNodeWithTag("voice_option_aura-fr-louis").performClick()
        // Voices per language are stored in a language_voices object keyed by language code.
        compose.waitUntil(10_000) { row().getJSONObject("language_voices").optString("fr") == "aura-fr-louis" }

        var player: ShadowMediaPlayer? = null
        // The listener captures the shadow of the player the preview creates, so that its state
        // can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        compose.onNodeWithTag("voice_play_aura-fr-louis").performClick()
        compose.waitForTag("voice_stop_aura-fr-louis")
        assertEquals(ShadowMediaPlayer.State.STARTED, player?.state)
        compose.onNodeWithTag("voice_stop_aura-fr-louis").performClick()
        compose.waitForTag("voice_play_aura-fr-louis")
        // END means the player was released on stop, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, player?.state)

        // Audio the player can't read ends the preview with a notice.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        compose.onNodeWithTag("voice_play_aura-fr-louis").performClick()
        compose.waitForText("Couldn't play the voice preview", substring = true)
    }
}
