/*
 * Holds a phone agent's configuration as one immutable value with a default for every field, so a
 * bare constructor call gives a complete, live setup with English as its only language. Changes
 * are made through the generated copy, which keeps every field it is not given.
 */
package com.example.model

/**
 * Nothing here keeps languageVoices keys in step with selectedLanguages, or checks selectedVoiceId
 * against either.
 */
data class AgentSettings(
    val name: String = "Ava",
    val isLive: Boolean = true,
    val phoneNumber: String = "",
    val customGreeting: String = "",
    val selectedVoiceId: String = "a0e8430e-1267-4a4d-baa5-a5d5e53122a9",
    // Language → voice id.
    val languageVoices: Map<String, String> = emptyMap(),
    val voiceTuning: VoiceTuningSettings = VoiceTuningSettings(),
    val scriptPrompt: String = "You are Ava, the friendly AI receptionist for Brightway Answering Co., a local business.\n\nServices and prices you know:\nAI Receptionist Solo ($39.99/mo for 40 calls) · Starter ($59.99/mo for 100 calls) · Pro ($99.99/mo for 200 calls) · Growth ($169.99/mo for 350 calls) · Scale ($249.99/mo for 650 calls). A call counts as one call up to 10 minutes; past that, and past the included calls, it is $0.18/min of talk time. Anything under 15 seconds is not billed at all. Setup is $149, or free on annual. Website AI Chat (Included) · Lead CRM (Included)",
    // Display names of the languages clients can pick when they call.
    val selectedLanguages: Set<String> = setOf("English"),
    // Free-text business hours.
    val businessHoursText: String = "Mon–Fri 8:00 AM–6:00 PM"
)
