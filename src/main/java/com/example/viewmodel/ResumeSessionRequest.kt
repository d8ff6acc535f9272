package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Only the refresh token is sent; the refreshed Session comes back inside the Result.
 */
fun resumeSessionRequest(refreshToken: String): Result<SupabaseApi.Session> =
    SupabaseApi.refresh(
                    refreshToken = refreshToken
                )
