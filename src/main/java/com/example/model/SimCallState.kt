/*
 * Immutable call snapshot whose defaults describe a fresh call: CONNECTING, unmuted, silent, with
 * an empty transcript and no error.
 */
package com.example.model

data class SimCallState(
    val agentName: String,
    val phase: SimCallPhase = SimCallPhase.CONNECTING,
    val secondsLeft: Int = 0,
    val isMuted: Boolean = false,
    val isAgentSpeaking: Boolean = false,
    val transcript: List<SimCallLine> = emptyList(),
    val error: String? = null,
)
