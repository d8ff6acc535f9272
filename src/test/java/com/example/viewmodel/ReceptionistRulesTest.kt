/*
 * Calls AppViewModel directly on the Robolectric application, with no Backend and no UI. demoReply
 * gets a hand-built AppUiState plus baseKnowledge, which is set on the view model itself. The
 * voice tuning calls run in sequence, and uiState is read after each one. Their order matters,
 * because the tone-suggested-speed flag stays set until it is turned off again.
 */
package com.example.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.example.model.AgentSettings
import com.example.model.AgentVoice
import com.example.model.BusinessDetails
import com.example.model.FaqItem
import com.example.model.VoiceCatalog
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the talk demo and the voice settings rest on: the demo's answers from knowledge, the tone's speed, reset, the voice catalogue.
@RunWith(RobolectricTestRunner::class)
class ReceptionistRulesTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with a fresh view
     * model.
     */
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext())

    @Test
    fun demoAnswersFromTheReceptionistsKnowledge() {
        // The knowledge lives on the view model, not in AppUiState, so demoReply draws on both
        // sources.
        vm.baseKnowledge = "We repair furnaces and drains. Free estimates on installs."
        val state = AppUiState(
            agentSettings = AgentSettings(name = "Courtney", customGreeting = "Hi, Maple here!", businessHoursText = "Mon-Fri 8-5"),
            businessDetails = BusinessDetails(ownPhone = "+1 416 555 0142", address = "12 King St W"),
            faqList = listOf(FaqItem("f1", "Do you offer emergency service?", "Yes, 24/7 for existing customers."))
        )
        // The question shares only "emergency" with the FAQ's question, yet the FAQ answer comes
        // back word for word.
        assertEquals("Yes, 24/7 for existing customers.", vm.demoReply("Is there an emergency line?", state))
        assertEquals("We're open Mon-Fri 8-5.", vm.demoReply("When are you open?", state))
        assertEquals("You can reach us at +1 416 555 0142.", vm.demoReply("What's your phone number?", state))
        assertEquals("We're at 12 King St W.", vm.demoReply("Where are you located?", state))
        // Only the first sentence, the one naming furnaces, is returned; the sentence on estimates
        // is left out.
        assertEquals("We repair furnaces and drains.", vm.demoReply("Can you fix my furnaces?", state))
        // A bare greeting gets the custom greeting back, not a sentence from the knowledge.
        assertEquals("Hi, Maple here!", vm.demoReply("Hello", state))
    }

    @Test
    fun toneSuggestedSpeedAndReset() {
        vm.updateVoiceTone(VoiceTone.CALM_REASSURING)
        // With the flag off, changing the tone leaves the speed at 1.0.
        assertEquals(VoiceTuningSettings(1.0f, VoiceTone.CALM_REASSURING), vm.uiState.value.agentSettings.voiceTuning)
        vm.setUseToneSuggestedSpeed(true)
        // Turning the flag on applies the current tone's speed at once: 0.90 for calm.
        assertEquals(0.90f, vm.uiState.value.agentSettings.voiceTuning.speed)
        vm.updateVoiceTone(VoiceTone.ENTHUSIASTIC_SALES)
        assertEquals(VoiceTuningSettings(1.10f, VoiceTone.ENTHUSIASTIC_SALES), vm.uiState.value.agentSettings.voiceTuning)
        vm.resetVoiceTuning()
        // With the flag still on, reset returns the warm tone at its own speed of 0.95.
        assertEquals(VoiceTuningSettings(0.95f, VoiceTone.WARM_ENGAGING), vm.uiState.value.agentSettings.voiceTuning)
        vm.setUseToneSuggestedSpeed(false)
        vm.updateVoiceTone(VoiceTone.ENTHUSIASTIC_SALES)
        vm.resetVoiceTuning()
        // With the flag off, reset returns the plain VoiceTuningSettings defaults, even right
        // after a tone change.
        assertEquals(VoiceTuningSettings(), vm.uiState.value.agentSettings.voiceTuning)
    }

    @Test
    fun catalogueHoldsTheDefaultAndSeedVoices() {
        val ids = VoiceCatalog.voices.map(AgentVoice::id)
        // The default selectedVoiceId must be in the catalogue, or a fresh agent would point at a
        // voice that does not exist.
        assertTrue(ids.containsAll(listOf(AgentSettings().selectedVoiceId, "aura-asteria", "aura-fr-amelie")))
        // voicesByLanguage is keyed by language code and holds the same voices as the catalogue.
        assertTrue(vm.voicesByLanguage.getValue("fr").any { it.id == "aura-fr-amelie" })
    }
}
