/*
 * Runs resumeSessionRequest with the refresh token and, through getOrNull, yields null instead of
 * a failure.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun refreshSessionOrNull(refreshToken: String): SupabaseApi.Session? =
    resumeSessionRequest(refreshToken).getOrNull()
