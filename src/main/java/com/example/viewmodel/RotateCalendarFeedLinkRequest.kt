/*
 * Asks SupabaseApi to rotate the calendar token for the model's client row.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

fun rotateCalendarFeedLinkRequest(model: AppViewModel): Result<String> =
    SupabaseApi.rotateCalToken(
                    model.accessToken, model.clientRowId)
