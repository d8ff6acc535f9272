/*
 * Forwards accessToken and clientRowId to SupabaseApi.fetchChatUsage, returning whatever that call
 * returns.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchChatUsageRequest() =
    SupabaseApi.fetchChatUsage(accessToken, clientRowId)
