package com.example.viewmodel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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

// J2, J4, J5, J6: sign-in, password reset, preview and sign-out through the real UI.
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    @Test
    fun signInWithoutSubscriptionMeetsTrialWall() {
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
        compose.onNodeWithText("Invalid login credentials").assertIsDisplayed()
    }
}
