package com.example.model

data class PlanFeatures(
    val voice: Boolean,
    val chat: Boolean,
    val tier: String,
    val label: String
) {
    /**
     * True only when chat is on and voice is off, e.g. "chatpro".
     */
    val chatOnly: Boolean get() = chat && !voice
}
