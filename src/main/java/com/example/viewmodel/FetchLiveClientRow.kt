/*
 * Fetches the client record through SupabaseApi.fetchClient using only the current accessToken.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchLiveClientRow() =
    SupabaseApi.fetchClient(accessToken)
