/*
 * Fixed set of five voice tones, each pairing display text and an emoji with a suggested speed.
 */
package com.example.model

enum class VoiceTone(
    val displayName: String,
    val description: String,
    val emoji: String,
    val suggestedSpeed: Float
) {
    /**
     * Declared first, so it has ordinal 0 and leads values(); VoiceTuningSettings also uses it as
     * the default tone.
     */
    WARM_ENGAGING(
        "Warm & Engaging",
        "Friendly, empathetic, and inviting tone ideal for customer service",
        "✨",
        0.95f
    ),
    PROFESSIONAL_DIRECT(
        "Professional & Direct",
        "Crisp, executive, and business-focused cadence",
        "💼",
        1.0f
    ),
    ENTHUSIASTIC_SALES(
        "Enthusiastic & High-Energy",
        "Upbeat and persuasive tone for lead generation & quotes",
        "🚀",
        1.10f
    ),
    /**
     * Lowest suggested speed at 0.90f; ENTHUSIASTIC_SALES has the highest, 1.10f.
     */
    CALM_REASSURING(
        "Calm & Reassuring",
        "Gentle, patient, and soothing for support & inquiries",
        "🌿",
        0.90f
    ),
    CASUAL_MODERN(
        "Casual & Modern",
        "Conversational, relaxed, and modern pacing",
        "🎧",
        1.05f
    )
}
