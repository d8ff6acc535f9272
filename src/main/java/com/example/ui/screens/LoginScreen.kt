/*
 * Renders the sign-in screen as one composable whose caller owns every progress and error flag and
 * receives the user's actions through callbacks, while the screen itself keeps only the typed
 * email, the typed password and the show-password toggle. Incoming flags such as isSigningIn,
 * isRestoringSession and isRecoveringPassword only enable, disable or relabel controls and never
 * change the typed text. The typed values leave the screen only when the user taps sign-in or the
 * forgot-password link. An optional card for a pending saved session sits above the fields and
 * hands retries to onRetryRestore. The preview link calls onPreview, and two other links open
 * external pages through the platform URI handler.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.cyanAccent
import com.example.ui.theme.cyanGlow
import com.example.ui.theme.obsidianBackground
import com.example.ui.theme.obsidianCard
import com.example.ui.theme.obsidianCardBorder
import com.example.ui.theme.roseBadge
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Email+password is the primary path; the marketing site is one tap away for new signups.
@Composable
fun LoginScreen(
    isSigningIn: Boolean,
    signInError: String?,
    onSignIn: (email: String, password: String) -> Unit,
    onPreview: () -> Unit,
    offlineSessionPending: Boolean = false,
    isRestoringSession: Boolean = false,
    onRetryRestore: () -> Unit = {},
    onForgotPassword: (email: String) -> Unit = {},
    isRecoveringPassword: Boolean = false,
    recoveryMessage: String? = null,
    recoveryError: String? = null
) {
    // Held with remember rather than rememberSaveable, so the typed email survives recomposition
    // but is lost when the screen leaves the composition or on a configuration change such as
    // rotation. Nothing here trims or validates it, so whatever is in the field, including an
    // empty string, goes to onSignIn and onForgotPassword as typed.
    var email by remember { mutableStateOf("") }
    // Kept in memory the same way and passed to onSignIn unchanged, so the caller decides what a
    // blank or malformed password means.
    var password by remember { mutableStateOf("") }
    // Eye toggle — off by default so the field stays masked.
    var passwordVisible by remember { mutableStateOf(false) }
    // Taken from the composition local during composition so that both external-link click
    // handlers below open pages through whatever URI handler the platform supplies.
    val uriHandler = LocalUriHandler.current

    // The whole screen scrolls, so the lower links stay reachable on short displays or with the
    // keyboard open. Because padding comes after verticalScroll in the chain, the 28 dp inset
    // applies to the content inside the scrolling area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(obsidianBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With Arrangement.Top and no spacedBy, every vertical gap on this screen comes from
        // explicit Spacers like this one, so spacing changes are made by editing them
        // individually.
        Spacer(Modifier.height(64.dp))
        // Brand mark — the logo on a white tile.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // A 64 dp image centred in the 84 dp tile leaves 10 dp of white on every side, framing
            // the logo inside the rounded clip.
            Image(
                painter = painterResource(id = R.drawable.alg_logo),
                contentDescription = "Acme Front Desk",
                modifier = Modifier.size(64.dp)
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Acme Front Desk",
            color = textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            "Your AI receptionist, in your pocket",
            color = textSecondary, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
        // This gap sits above whichever comes first, the offline card or the email field.
        Spacer(Modifier.height(28.dp))

        // Offline-restore surface: a saved session is pending and the user can retry restoring it.
        if (offlineSessionPending) {
            // Shown only while offlineSessionPending is true. The card never hides itself, so it
            // stays above the form until the caller clears that flag.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("offline_session_card"),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = obsidianCard)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "You're still signed in — we just couldn't reach the server",
                        color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        "Your sign-in is saved on this phone. Reconnect and try again — you won't need your password.",
                        color = textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                    // Disabled while isRestoringSession is true, so repeated taps on this button
                    // cannot start overlapping onRetryRestore calls. It becomes tappable again
                    // only when the caller clears the flag.
                    Button(
                        onClick = onRetryRestore,
                        modifier = Modifier.testTag("retry_restore_btn"),
                        enabled = !isRestoringSession,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = cyanGlow, contentColor = Color.White
                        )
                    ) {
                        // The same flag that disables the button picks its label. A restore in
                        // progress shows a 16 dp spinner beside "Reconnecting…", otherwise the
                        // label is "Try again".
                        if (isRestoringSession) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Reconnecting…", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        } else {
                            Text("Try again", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }
                }
            }
            // Placed inside the if, so this 20 dp gap disappears together with the card.
            Spacer(Modifier.height(20.dp))
        }

        // Disabled during sign-in so the values already submitted cannot be edited mid-request.
        // The label uses textPrimary at 42% alpha, giving it a hint-like tone.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth().testTag("login_email"),
            enabled = !isSigningIn,
            singleLine = true,
            label = { Text("Email", color = textPrimary.copy(alpha = 0.42f)) },
            leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                focusedBorderColor = cyanAccent, unfocusedBorderColor = obsidianCardBorder
            )
        )
        Spacer(Modifier.height(12.dp))
        // Also disabled during sign-in. The visual transformation only changes what is drawn; the
        // password state always holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().testTag("login_password"),
            enabled = !isSigningIn,
            singleLine = true,
            label = { Text("Password", color = textPrimary.copy(alpha = 0.42f)) },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
            // Mask by default; the trailing eye swaps to plain text. The icon and its content
            // description reflect the current state (slashed eye = visible).
            visualTransformation = if (passwordVisible) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(
                    onClick = { passwordVisible = !passwordVisible },
                    modifier = Modifier.testTag("password_eye_btn")
                ) {
                    // Starting masked, one tap sets passwordVisible to true, which clears the
                    // transformation and switches this icon to VisibilityOff with "Hide password".
                    // A second tap restores the mask, the Visibility icon and "Show password".
                    Icon(
                        imageVector = if (passwordVisible) Icons.Default.VisibilityOff
                                      else Icons.Default.Visibility,
                        contentDescription = if (passwordVisible) "Hide password" else "Show password",
                        tint = textSecondary
                    )
                }
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                focusedBorderColor = cyanAccent, unfocusedBorderColor = obsidianCardBorder
            )
        )
        // Forgot? — passes the typed email to onForgotPassword; disabled while a reset or
        // sign-in is in progress.
        Text(
            if (isRecoveringPassword) "Sending the reset link…" else "Forgot password?",
            color = LocalAppColors.current.primaryAccent, fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.End)
                .clickable(enabled = !isRecoveringPassword && !isSigningIn) {
                    // The current email is sent even when blank, so the caller must handle an
                    // empty address. Because padding follows clickable in the chain, the 8 dp
                    // around the text is part of the tap target.
                    onForgotPassword(email)
                }
                .padding(8.dp)
                .testTag("login_forgot")
        )
        // Reset-flow feedback — a neutral line for the message and a red line for an error.
        recoveryMessage?.let {
            // The message and the error are rendered independently. If the caller sets both, both
            // lines appear, with the message first.
            Text(
                it, color = textSecondary, fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_recovery_message")
            )
        }
        recoveryError?.let {
            // Shares the rose color used for the sign-in error below, so a recovery failure looks
            // like any other failure on this screen.
            Text(
                it, color = roseBadge, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_recovery_error")
            )
        }
        // The 10 dp spacer lives inside the null check, so no space is reserved when there is no
        // sign-in error. The recovery lines above have no spacer of their own.
        if (signInError != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                signInError, color = roseBadge, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                modifier = Modifier.testTag("login_error")
            )
        }

        Spacer(Modifier.height(18.dp))
        // The lambda reads email and password at tap time, so onSignIn always receives the field
        // contents as they were when the button was pressed.
        Button(
            onClick = { onSignIn(email, password) },
            enabled = !isSigningIn, // disabled while a sign-in is in progress
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("login_submit"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = cyanGlow, contentColor = Color.White)
        ) {
            // Uses the same flag that disables the button, giving a 20 dp spinner with "Signing
            // in…" while a request runs and "Sign in" otherwise.
            if (isSigningIn) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(10.dp))
                Text("Signing in…", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            } else {
                Text("Sign in", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }

        Spacer(Modifier.height(18.dp))
        // This link has no enabled condition, so it stays tappable during sign-in or recovery and
        // opens the trial signup page through the URI handler.
        Text(
            "New here? Start your free trial →",
            color = LocalAppColors.current.primaryAccent,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable { uriHandler.openUri("https://acme-front-desk.example/receptionist/start") }
                .padding(8.dp)
                .testTag("login_signup")
        )

        Spacer(Modifier.height(26.dp))
        // At 0.6 of the width, the centred divider visually separates the sign-in actions above
        // from the secondary links below.
        HorizontalDivider(modifier = Modifier.fillMaxWidth(0.6f), color = obsidianCardBorder)
        Spacer(Modifier.height(18.dp))
        // Like the signup link, this is never disabled by any flag, so onPreview can be called
        // while a sign-in is still running. The caller decides how to handle that.
        Text(
            "Just looking? Preview with sample data",
            color = textMuted, fontSize = 12.sp,
            modifier = Modifier
                .clickable { onPreview() }
                .padding(8.dp)
                .testTag("login_preview")
        )

        // Opens the privacy policy page through the same URI handler. Padding follows clickable,
        // so the tap target extends 8 dp beyond the text.
        Text(
            "Privacy Policy",
            color = textMuted, fontSize = 11.sp,
            modifier = Modifier
                .clickable { uriHandler.openUri("https://acme-front-desk.example/privacy") }
                .padding(8.dp)
        )
        // The bottom gap keeps the last link from sitting flush against the end of the scrollable
        // area.
        Spacer(Modifier.height(24.dp))
    }
}
