/*
 * Holds one appointment as an immutable value, with client contact details, meeting form, status
 * and calendar sync fields.
 */
package com.example.model

/**
 * Time is kept as display text, as separate ISO date and time, and as an optional combined start
 * that defaults to empty; length defaults to 30 minutes.
 */
data class AppointmentItem(
    val id: String,
    val clientName: String,
    val clientPhone: String,
    val clientEmail: String,
    val dateTimeString: String,
    val dateIso: String,
    val timeIso: String,
    val startsAtIso: String = "",
    val durationMinutes: Int = 30,
    val serviceRequested: String,
    val status: AppointmentStatus = AppointmentStatus.CONFIRMED,
    val meetingType: MeetingType = MeetingType.PHONE_CALL,
    val meetingLink: String? = null,
    val bookedBy: String = "AI receptionist",
    val sourceCallId: String? = null,
    val confirmationCode: String = "",
    val notes: String = "Client requested phone consultation regarding AI receptionist setup and lead pipeline integration.",
    val isSynced: Boolean = true,
    val syncCalendarName: String = "Google Calendar"
)
