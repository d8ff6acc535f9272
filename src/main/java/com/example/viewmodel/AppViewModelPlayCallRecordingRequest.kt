package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Fetches the playback URL of a call recording.
 */
internal class AppViewModelPlayCallRecordingRequest(
    private val viewModel: AppViewModel,
    private val callId: String,
) {
    /**
     * Reads the token at call time; handling a failed Result is the caller's job.
     */
    suspend operator fun invoke(): Result<String> =
        SupabaseApi.fetchRecordingUrl(viewModel.accessToken, callId)
}
