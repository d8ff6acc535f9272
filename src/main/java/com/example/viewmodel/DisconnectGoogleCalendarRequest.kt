/*
 * Asks SupabaseApi.googleDisconnect with the view model's accessToken and returns its result
 * unchanged.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.disconnectGoogleCalendarRequest() =
    SupabaseApi.googleDisconnect(accessToken)
