/*
 * Forwards accessToken and clientRowId to SupabaseApi.fetchLeads and returns its result unchanged.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchLiveLeads() =
    SupabaseApi.fetchLeads(accessToken, clientRowId)
