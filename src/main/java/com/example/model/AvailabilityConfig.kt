/*
 * Immutable scheduling settings with defaults; changes are made through copy rather than field
 * mutation.
 */
package com.example.model

/**
 * Days, times and time zone are plain strings, not parsed types, and dayHours starts empty.
 */
data class AvailabilityConfig(
    val workingDays: Set<String> = setOf("Mon", "Tue", "Wed", "Thu", "Fri"),
    val startTime: String = "09:00 AM",
    val endTime: String = "05:30 PM",
    val dayHours: Map<String, Pair<String, String>> = emptyMap(),
    val slotDurationMinutes: Int = 30,
    val bufferMinutes: Int = 15,
    val timeZone: String = "Eastern Time (ET - US & Canada)",
    val sendSmsConfirmationToClient: Boolean = true,
    val sendCalendarInviteEmail: Boolean = true,
    val googleCalendarSync: Boolean = true,
    val outlookCalendarSync: Boolean = true,
    val appleCalendarSync: Boolean = false
)
