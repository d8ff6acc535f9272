/*
 * Immutable snapshot of a user's profile and plan usage. Every field has a default, so
 * UserProfile() gives a demo admin with zero usage.
 */
package com.example.model

/**
 * As a data class, copy() can change single fields and keep the rest.
 */
data class UserProfile(
    val email: String = "admin@mail.example",
    val name: String = "Demo Admin",
    val currentLine: String = "",
    val planName: String = "",
    val callsUsed: Int = 0,
    val totalCalls: Int = 0,
    val talkMinutesUsed: Int = 0,
    val isTrialActive: Boolean = false,
    val recordingsLocked: Boolean = false,
    val planFeatures: PlanFeatures = PlanFeatures(
        false,
        false,
        "starter",
        ""
    )
)
