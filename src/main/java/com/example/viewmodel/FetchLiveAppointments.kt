/*
 * Passes accessToken and the caller's zone to SupabaseApi.fetchAppointments, returning its result
 * directly.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi
import java.time.ZoneId

internal suspend fun AppViewModel.fetchLiveAppointments(zone: ZoneId) =
    SupabaseApi.fetchAppointments(accessToken, zone)
