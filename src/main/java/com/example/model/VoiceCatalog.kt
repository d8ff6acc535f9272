/*
 * Holds the fixed, in-code lists of receptionist voices and of the languages that have voices of
 * their own. Settings screens read them to build their choices.
 */
package com.example.model

/**
 * The voices the receptionist can speak with, and the languages that have their own voice.
 * Ids are the voice ids saved in the client row ("voice_id", "language_voices").
 */
object VoiceCatalog {
    /**
     * The catalog lists English voices first; entries leave out gender, tags, sampleText and
     * language when AgentVoice's defaults apply. Each French and Spanish voice sets sampleText, a
     * greeting in its own language, and a language code matching a code in languages below, which
     * is how voices are grouped under a language. Ids must stay exactly as stored in client rows,
     * or saved choices stop matching.
     */
    val voices: List<AgentVoice> = listOf(
        AgentVoice("a0e8430e-1267-4a4d-baa5-a5d5e53122a9", "Ava", "Bright and friendly, the default voice", "American"),
        AgentVoice("aura-asteria", "Asteria", "Clear and confident", "American"),
        AgentVoice("aura-luna", "Luna", "Soft and calm", "American", tags = listOf("Calm")),
        AgentVoice("aura-orion", "Orion", "Steady and professional", "American", gender = "Male", tags = listOf("Professional")),
        AgentVoice("aura-helios", "Helios", "Warm and upbeat", "British", gender = "Male"),
        AgentVoice(
            "aura-fr-amelie", "Amélie", "Chaleureuse et claire", "Canadian French",
            sampleText = "Bonjour ! Merci d'avoir appelé. Comment puis-je vous aider aujourd'hui ?", language = "fr"
        ),
        AgentVoice(
            "aura-fr-louis", "Louis", "Posé et professionnel", "Parisian French", gender = "Male",
            sampleText = "Bonjour ! Merci d'avoir appelé. Comment puis-je vous aider aujourd'hui ?", language = "fr"
        ),
        AgentVoice(
            "aura-es-sofia", "Sofía", "Cálida y cercana", "Latin American",
            sampleText = "¡Hola! Gracias por llamar. ¿En qué puedo ayudarle hoy?", language = "es"
        ),
        AgentVoice(
            "aura-es-diego", "Diego", "Claro y profesional", "Castilian", gender = "Male",
            sampleText = "¡Hola! Gracias por llamar. ¿En qué puedo ayudarle hoy?", language = "es"
        ),
    )

    // code: the voice's language code and the key in "language_voices"; column: the heading shown
    // in the voice settings; rowName: the name in the client row's "languages" (selectedLanguages).
    val languages: List<VoiceLanguage> = listOf(
        VoiceLanguage("en", "English", "English", "English"),
        VoiceLanguage("fr", "French", "French", "Français"),
        VoiceLanguage("es", "Spanish", "Spanish", "Español"),
    )
}
