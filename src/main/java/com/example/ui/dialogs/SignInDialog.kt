package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.model.UserProfile
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/** The header's account panel: who is signed in and whether calls are live, or a sign-in form. */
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
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        Card(
            modifier = Modifier.fillMaxWidth().testTag("sign_in_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Account", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (isSignedIn) {
                    Text("Signed in as ${profile.email}", color = TextPrimary, modifier = Modifier.testTag("sign_in_dialog_email"))
                    Text(
                        when {
                            isLoadingCalls -> "Loading your calls…"
                            callsLoadError != null -> callsLoadError
                            callsAreLive -> "Live calls loaded"
                            else -> "No live calls yet"
                        },
                        color = if (callsLoadError != null) RoseBadge else TextSecondary, fontSize = 13.sp
                    )
                } else {
                    OutlinedTextField(
                        value = email, onValueChange = { email = it }, singleLine = true, enabled = !isSigningIn,
                        label = { Text("Email") }, modifier = Modifier.fillMaxWidth().testTag("sign_in_dialog_email_field")
                    )
                    OutlinedTextField(
                        value = password, onValueChange = { password = it }, singleLine = true, enabled = !isSigningIn,
                        label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("sign_in_dialog_password_field")
                    )
                    signInError?.let { Text(it, color = RoseBadge, fontSize = 12.5.sp, modifier = Modifier.testTag("sign_in_dialog_error")) }
                    Button(
                        onClick = { onSignIn(email, password) }, enabled = !isSigningIn,
                        modifier = Modifier.fillMaxWidth().testTag("sign_in_dialog_submit")
                    ) { Text(if (isSigningIn) "Signing in…" else "Sign in") }
                }
                TextButton(onClick = onClose, modifier = Modifier.testTag("sign_in_dialog_close")) { Text("Close") }
            }
        }
    }
}
