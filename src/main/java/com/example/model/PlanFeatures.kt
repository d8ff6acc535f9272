/*
 * Turns a plan id into a PlanFeatures. planFeatures trims and lowercases the id, then derives the
 * voice and chat flags, a tier and a display label from it.
 */
package com.example.model

data class PlanFeatures(
    val voice: Boolean,
    val chat: Boolean,
    val tier: String,
    val label: String
) {
    val chatOnly: Boolean get() = chat && !voice
}

val VOICE_PLAN_IDS = listOf("solo", "starter", "pro", "growth", "scale")

val PLAN_LABEL = mapOf(
    "chatstarter" to "Chat Starter",
    "chatpro" to "Chat Pro",
    "chatgrowth" to "Chat Growth",
    "bundlestarter" to "Complete Starter",
    "bundlepro" to "Complete Pro",
    "bundlegrowth" to "Complete Growth"
)

fun planFeatures(plan: String?, chatEnabled: Boolean = false): PlanFeatures {
    val p = (plan ?: "").trim().lowercase()
    // Bundle ids turn on both voice and chat, so "bundlepro" gets both flags.
    val voice = VOICE_PLAN_IDS.contains(p) || p.startsWith("bundle")
    val chat = chatEnabled || p.startsWith("chat") || p.startsWith("bundle")
    
    // Unknown and null ids fall through to starter.
    val tier = when (p) {
        "growth", "scale", "chatgrowth", "bundlegrowth" -> "growth"
        "pro", "chatpro", "bundlepro" -> "pro"
        else -> "starter"
    }
    
    // Ids without a listed label fall back to the normalized id with its first letter uppercased,
    // so "solo" becomes "Solo".
    val label = PLAN_LABEL[p] ?: (if (p.isNotEmpty()) p.replaceFirstChar { it.uppercase() } else p)
    
    return PlanFeatures(
        voice = voice,
        chat = chat,
        tier = tier,
        label = label
    )
}
