package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Fetches the Google Calendar connect URL for this client.
 */
suspend fun connectGoogleCalendarResult(model: AppViewModel): Result<String> =
    SupabaseApi.fetchGoogleConnectUrl(model.accessToken, model.clientRowId)
