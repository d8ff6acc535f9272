package com.example.viewmodel

import com.example.data.SupabaseApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Sends a password reset link to [email] and reports the outcome in the UI state.
 */
internal class AppViewModelRequestPasswordReset(
    private val email: String,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke() {
        // Only the network call runs on IO; the state updates below run on the caller's
        // dispatcher.
        withContext(Dispatchers.IO) { SupabaseApi.requestPasswordReset(email) }
            .onSuccess {
                // isRecoveringPassword is cleared on both branches; a failure without a message falls back
                // to fixed text.
                viewModel._uiState.update {
                    // Same message whether or not the account exists.
                    it.copy(isRecoveringPassword = false, recoveryMessage = "Sent. If that address has an account, the link is on its way — check spam too. It expires in an hour.")
                }
            }
            .onFailure { t ->
                viewModel._uiState.update { it.copy(isRecoveringPassword = false, recoveryError = t.message ?: "Couldn't send the reset link. Try again.") }
            }
    }
}
