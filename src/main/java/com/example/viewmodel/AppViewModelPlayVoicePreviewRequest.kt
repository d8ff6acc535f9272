package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.AgentSettings

/**
 * Fetches a preview sample for the requested voice.
 * The current speed setting is sent along with the request.
 */
internal class AppViewModelPlayVoicePreviewRequest(
    private val viewModel: AppViewModel,
    private val targetVoiceId: String,
    private val settings: AgentSettings,
    private val text: String,
    private val language: String,
) {
    /**
     * Only speed from voiceTuning is sent, so other tuning fields leave the preview request
     * unchanged.
     */
    suspend operator fun invoke(): Result<ByteArray> =
        SupabaseApi.fetchVoicePreview(
            viewModel.accessToken,
            targetVoiceId,
            settings.voiceTuning.speed,
            text,
            language,
        )
}
