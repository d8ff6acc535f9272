/*
 * Signs in with email and password through SupabaseApi, returning a Session or the failure.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

    fun signInWithEmailRequest(email: String, password: String): Result<SupabaseApi.Session> =
                SupabaseApi.signInWithEmail(
                    email = email,
                    password = password
                )
