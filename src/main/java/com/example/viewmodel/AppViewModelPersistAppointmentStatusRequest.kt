/*
 * Captures the appointment id and status; nothing is sent until the object is invoked.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Updates an appointment's status as the signed-in user.
 */
internal class AppViewModelPersistAppointmentStatusRequest(
    private val viewModel: AppViewModel,
    private val appointmentId: String,
    private val status: String,
) {
    /**
     * Reads the access token at call time, not at construction.
     */
    suspend operator fun invoke(): Result<Unit> =
        SupabaseApi.updateAppointmentStatus(viewModel.accessToken, appointmentId, status)
}
