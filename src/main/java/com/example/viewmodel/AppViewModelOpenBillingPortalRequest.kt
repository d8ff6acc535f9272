package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Fetches the billing portal URL for the signed-in user.
 */
internal class AppViewModelOpenBillingPortalRequest(private val viewModel: AppViewModel) {
    /**
     * Reads accessToken at call time; any failure is left in the Result.
     */
    suspend operator fun invoke(): Result<String> = SupabaseApi.fetchBillingPortalUrl(viewModel.accessToken)
}
