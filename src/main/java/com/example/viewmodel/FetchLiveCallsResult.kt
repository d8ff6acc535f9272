/*
 * Returns SupabaseApi.fetchCalls(accessToken) as is, with no extra handling of its result.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchLiveCallsResult() =
    SupabaseApi.fetchCalls(accessToken)
