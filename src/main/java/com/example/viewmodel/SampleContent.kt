package com.example.viewmodel

import com.example.model.AppointmentItem
import com.example.model.CallCategory
import com.example.model.CallRecord
import com.example.model.FaqItem
import com.example.model.HourlyTrafficData
import com.example.model.IntegrationConnector
import com.example.model.SmsAutomationRule
import com.example.model.TranscriptMessage

// What the app shows before sign-in and in preview mode; dropped by clearSampleContent().
object SampleContent {
    val calls = listOf(
        CallRecord(
            id = "sample-1", callerName = "Jordan Miller", initials = "JM", phoneNumber = "(416) 555-0142",
            timestamp = "Today, 9:12 AM", summary = "Booked a furnace service visit for Thursday morning.",
            category = CallCategory.BOOKED, durationSeconds = 154, isHandled = false,
            transcript = listOf(
                TranscriptMessage("AI", "Thanks for calling! How can I help?", "9:12 AM"),
                TranscriptMessage("Caller", "My furnace is making a noise, can someone come by?", "9:12 AM"),
                TranscriptMessage("AI", "Of course — I've booked you for Thursday at 9:00 AM.", "9:13 AM")
            ),
            bookedTime = "Thu 9:00 AM", startedHour = 9, isSample = true
        ),
        CallRecord(
            id = "sample-2", callerName = "Priya Shah", initials = "PS", phoneNumber = "(647) 555-0199",
            timestamp = "Today, 11:40 AM", summary = "Asked for a quote on a bathroom renovation.",
            category = CallCategory.LEADS, durationSeconds = 201, isHandled = false,
            transcript = listOf(
                TranscriptMessage("Caller", "Hi, I'd like a quote for a bathroom renovation.", "11:40 AM"),
                TranscriptMessage("AI", "I'll take your details and the team will call you back today.", "11:41 AM")
            ),
            leadEmail = "priya@mail.example", serviceInterest = "Renovation", startedHour = 11, isSample = true
        ),
        CallRecord(
            id = "sample-3", callerName = "Unknown", initials = "?", phoneNumber = "(905) 555-0100",
            timestamp = "Yesterday, 4:05 PM", summary = "Robocall about an extended warranty.",
            category = CallCategory.SPAM, durationSeconds = 12, isHandled = true,
            transcript = emptyList(), startedHour = 16, isSample = true
        )
    )

    val faqs = listOf(
        FaqItem("faq-1", "What are your hours?", "Monday to Friday, 8 AM to 6 PM.", isSample = true),
        FaqItem("faq-2", "Do you offer free quotes?", "Yes — we call you back the same day.", isSample = true)
    )

    val smsRules = listOf(
        SmsAutomationRule("sms-1", "Missed-call text back", "After a missed call", "Sorry we missed you — we'll call you back shortly.", true),
        SmsAutomationRule("sms-2", "Booking confirmation", "After a booking", "You're booked for {time}. Reply C to cancel.", true)
    )

    val integrations = listOf(
        IntegrationConnector("int-calendar", "Google Calendar", "CALENDAR", false, "Not connected"),
        IntegrationConnector("int-crm", "CRM webhook", "CRM", false, "Not connected")
    )

    val hourlyTraffic = listOf(
        HourlyTrafficData("9 AM", 3, 1),
        HourlyTrafficData("11 AM", 5, 2),
        HourlyTrafficData("2 PM", 4, 1),
        HourlyTrafficData("4 PM", 2, 0)
    )

    val appointments = listOf(
        AppointmentItem(
            id = "sample-apt-1", clientName = "Jordan Miller", clientPhone = "(416) 555-0142", clientEmail = "",
            dateTimeString = "Thu, 9:00 AM", dateIso = "", timeIso = "09:00", serviceRequested = "Furnace service"
        )
    )

    fun state() = AppUiState(
        callsList = calls, faqList = faqs, smsRules = smsRules, integrations = integrations,
        hourlyTraffic = hourlyTraffic, appointments = appointments
    )
}
