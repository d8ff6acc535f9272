package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.PricingPlan

/**
 * Asks the backend to switch the account to the chosen plan and returns its
 * confirmation message.
 */
suspend fun changePlanResult(model: AppViewModel, plan: PricingPlan): Result<String> =
    SupabaseApi.changePlan(model.accessToken, plan.id)
