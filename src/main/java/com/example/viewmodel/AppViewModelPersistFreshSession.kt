package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Refreshes the session with the refresh token; null when the refresh fails.
 */
internal class AppViewModelPersistFreshSession(private val refreshToken: String) {
    /**
     * Any refresh failure becomes null; the underlying error is discarded.
     */
    suspend operator fun invoke(): SupabaseApi.Session? =
        refreshSessionOrNull(refreshToken)
}
