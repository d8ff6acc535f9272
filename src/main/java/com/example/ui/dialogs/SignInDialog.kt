package com.example.ui.dialogs

import androidx.compose.runtime.Composable
import com.example.model.UserProfile

@Composable
fun SignInDialog(
    profile: UserProfile,
    isSignedIn: Boolean,
    isSigningIn: Boolean,
    signInError: String?,
    callsAreLive: Boolean,
    callsLoadError: String?,
    isLoadingCalls: Boolean,
    onSignIn: (String, String) -> Unit,
    onClose: () -> Unit
) {
    TODO("#4")
}
