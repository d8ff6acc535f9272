package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Books an appointment for the given business and start time, passing the
 * client's name and phone trimmed.
 */
suspend fun bookAppointmentResult(
    biz: String,
    startIso: String,
    clientName: String,
    clientPhone: String
): Result<SupabaseApi.BookedAppointment> =
    SupabaseApi.bookAppointment(biz, startIso, clientName.trim(), clientPhone.trim())
