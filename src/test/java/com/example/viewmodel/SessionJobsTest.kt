/*
 * Each test opens MainActivity on the login screen and talks to the in-memory Backend over HTTP.
 * Failures come from a wrong password or from Backend.stop midway, so the next request cannot
 * connect. Assertions mix UI tags with Backend's own record of password resets and the "session"
 * preferences.
 */
package com.example.viewmodel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import com.example.MainActivity
import com.example.TestApp
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.waitForTag
import com.example.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Sign-in, password reset, preview and sign-out through the real UI.
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    @Test
    fun signInWithoutSubscriptionMeetsTrialWall() {
        // No subscription is passed, so the signed-in account meets the trial wall.
        TestApp.startBackend()
        compose.signIn()
        compose.waitForTag("trial_wall_start_btn")
        compose.onNodeWithText("Maple Plumbing & Heating", substring = true).assertIsDisplayed()
    }

    @Test
    fun wrongPasswordShowsServerError() {
        TestApp.startBackend()
        compose.signIn(password = "wrong")
        compose.waitForTag("login_error")
        compose.onNodeWithTag("login_error").assertIsDisplayed()
        // The text is the server's own 400 message for a failed password grant, so the app must
        // show the server's error as given.
        compose.onNodeWithText("Invalid login credentials").assertIsDisplayed()
    }

    @Test
    fun forgotPasswordSendsResetOrShowsError() {
        TestApp.startBackend()
        compose.onNodeWithTag("login_email").performTextInput(TestApp.EMAIL)
        compose.onNodeWithTag("login_forgot").performClick()
        compose.waitForTag("login_recovery_message")
        // Backend stores the address lowercased, so this holds only while TestApp.EMAIL is
        // lowercase.
        assertEquals(listOf(TestApp.EMAIL), Backend.passwordResets())
        Backend.stop()
        // The same tap, now with the server gone, must show the error tag instead of the recovery
        // message.
        compose.onNodeWithTag("login_forgot").performClick()
        compose.waitForTag("login_recovery_error")
    }

    @Test
    fun signOutClearsSessionAndReturnsToLogin() {
        TestApp.startBackend()
        compose.signIn()
        compose.waitForTag("trial_wall_signout_btn")
        val prefs = compose.activity.getSharedPreferences("session", Context.MODE_PRIVATE)
        // Sign-in stored a refresh token; the check after sign-out proves it is removed, not just
        // left unused.
        assertNotNull(prefs.getString("refresh_token", null))
        compose.onNodeWithTag("trial_wall_signout_btn").performClick()
        compose.waitForTag("login_submit")
        assertNull(prefs.getString("refresh_token", null))
    }
}
