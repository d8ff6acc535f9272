package com.example.model

/**
 * Only id, name, description and accent must be given; the rest default, with language set to
 * "en".
 */
data class AgentVoice(
    val id: String,
    val name: String,
    val description: String,
    val accent: String,
    val gender: String = "Female",
    val tags: List<String> = listOf("Natural"),
    val sampleText: String = "Hi! Thank you for calling Brightway Answering Co.. How can I help you today?",
    // Language code this voice speaks ("en", "es", "fr", …).
    val language: String = "en"
)
