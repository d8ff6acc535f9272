/*
 * Calls SupabaseApi.fetchCalls with the view model's accessToken and returns its result.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchLiveCalls() =
    SupabaseApi.fetchCalls(accessToken)
