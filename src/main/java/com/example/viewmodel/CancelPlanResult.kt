package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Cancels the account's plan and returns the server's confirmation message.
 */
suspend fun cancelPlanResult(model: AppViewModel): Result<String> =
    SupabaseApi.cancelPlan(model.accessToken)
