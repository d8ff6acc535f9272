package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Refreshes the session with the refresh token; null when the refresh fails.
 */
internal class AppViewModelPersistFreshSession(private val rt: String) {
    /**
     * Any refresh failure becomes null; the underlying error is discarded.
     */
    suspend operator fun invoke(): SupabaseApi.Session? =
        refreshSessionOrNull(rt)
}
