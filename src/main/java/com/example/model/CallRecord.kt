/*
 * Holds one call as an immutable value: caller, category, duration, handled flag and transcript,
 * plus optional booking, lead and recording details.
 */
package com.example.model

/**
 * Fields after transcript have defaults, null or empty string, so callers may omit them.
 */
data class CallRecord(
    val id: String,
    val callerName: String,
    val initials: String,
    val phoneNumber: String,
    val timestamp: String,
    val summary: String,
    val category: CallCategory,
    val durationSeconds: Int,
    val isHandled: Boolean,
    val transcript: List<TranscriptMessage>,
    val bookedTime: String? = null,
    val leadEmail: String? = null,
    val serviceInterest: String? = null,
    // Hour of day and ISO timestamp at which the call started
    val startedHour: Int? = null,
    val startedIso: String = "",
    val recordingPath: String? = null,
    val outcome: String = "",
    val callerNumber: String = "",
    val isSample: Boolean = false
)
