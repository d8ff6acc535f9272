package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.CallRecord
import java.time.Instant

/**
 * Adds a 30-minute call-back event for the caller to the connected Google
 * Calendar, starting at the given time.
 */
suspend fun createFollowUpEventResult(
    model: AppViewModel,
    call: CallRecord,
    startMillis: Long
): Result<Unit> =
    SupabaseApi.createGcalEvent(
        model.accessToken,
        "Call back ${call.callerName}",
        "${call.phoneNumber} — ${call.summary}",
        Instant.ofEpochMilli(startMillis).toString(),
        30
    )
