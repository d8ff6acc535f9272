/*
 * Asks the backend for a test-call room using the current access token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchSimulatedCallResult(): Result<SupabaseApi.SimulatedCall> =
        SupabaseApi.fetchSimulatedCall(accessToken)
