package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Only rt is sent; the refreshed Session comes back inside the Result.
 */
fun resumeSessionRequest(rt: String): Result<SupabaseApi.Session> =
    SupabaseApi.refresh(
                    refreshToken = rt
                )
