/*
 * Immutable voice settings whose default speed of 1.0f differs from WARM_ENGAGING's suggested
 * 0.95f.
 */
package com.example.model

data class VoiceTuningSettings(
    val speed: Float = 1.0f,
    val tone: VoiceTone = VoiceTone.WARM_ENGAGING
)
