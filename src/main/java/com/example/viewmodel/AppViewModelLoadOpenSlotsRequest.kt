package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Fetches the open slots for [date] with the signed-in user's access token.
 */
internal class AppViewModelLoadOpenSlotsRequest(
    private val viewModel: AppViewModel,
    private val date: String,
) {
    /**
     * The token is read when invoked, not when constructed, so the current session's token is
     * used.
     */
    suspend operator fun invoke(): Result<SupabaseApi.OpenSlotsDay> =
        SupabaseApi.fetchOpenSlots(viewModel.accessToken, date)
}
