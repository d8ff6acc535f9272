package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.AppNotice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Finishes a Supabase email+password sign-in. On success the session's
 * access token and refresh token are stored and live calls are loaded;
 * on failure the error message is shown.
 */
internal suspend fun AppViewModel.signInWithEmailCompletion(email: String, password: String) {
        // The sign-in request runs on the IO dispatcher, and the result is handled back on the
        // caller's context.
        val signInResult = withContext(Dispatchers.IO) {
            SupabaseApi.signInWithEmail(email, password)
        }
        // On failure, the token, the stored refresh token and the per-session fields stay as they
        // were. Only signInError and isSigningIn change.
        signInResult.fold(
            onSuccess = { session ->
                accessToken = session.accessToken
                // Clear any previous user's per-session state.
                clientRowId = ""
                baseKnowledge = ""
                lastKnownPlan = null
                // Persist the refresh token.
                prefs.edit().putString("refresh_token", session.refreshToken).apply()

                _uiState.update {
                    // isSigningIn and the sign-in dialog are reset together, so no loading state or dialog
                    // stays open after a successful sign-in.
                    it.copy(
                        userProfile = it.userProfile.copy(email = session.email),
                        previewMode = false,
                        notice = AppNotice("Signed in as ${session.email}"),
                        isSignedIn = true,
                        isSigningIn = false,
                        isSignInDialogOpen = false,
                    )
                }

                // Drop the sample content before the live call history lands.
                clearSampleContent()

                // Load live data with the fresh JWT.
                loadLiveCalls()
            },
            onFailure = { error ->
                _uiState.update { s -> s.copy(signInError = error.message, isSigningIn = false) }
            },
        )
}
