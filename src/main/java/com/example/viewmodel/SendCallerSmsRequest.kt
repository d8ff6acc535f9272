/*
 * Sends a text to a caller's number via SupabaseApi.sendLineSms, authorised by the model's access
 * token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

    fun sendCallerSmsRequest(model: AppViewModel, num: String, messageText: String): Result<Unit> =
                SupabaseApi.sendLineSms(
                    token = model.accessToken,
                    to = num,
                    body = messageText
                )
