package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.PricingPlan

/**
 * Asks the backend for a checkout URL for the chosen plan.
 */
suspend fun createCheckoutResult(model: AppViewModel, plan: PricingPlan): Result<String> =
    SupabaseApi.createCheckout(model.accessToken, plan.id)
