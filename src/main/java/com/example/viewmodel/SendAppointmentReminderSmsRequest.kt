/*
 * Sends reminder text as an SMS to the given number via SupabaseApi.sendLineSms, using the model's
 * access token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

    fun sendAppointmentReminderSmsRequest(model: AppViewModel, num: String, text: String): Result<Unit> =
                SupabaseApi.sendLineSms(
                    token = model.accessToken,
                    to = num,
                    body = text
                )
