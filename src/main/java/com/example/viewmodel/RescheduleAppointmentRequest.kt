/*
 * Moves an appointment by code to a new ISO start time via SupabaseApi.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

    fun rescheduleAppointmentRequest(code: String, startIso: String): Result<String> =
                SupabaseApi.moveAppointment(
                    code,
                    startIso
                )
