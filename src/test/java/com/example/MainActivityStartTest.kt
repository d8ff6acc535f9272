package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.example.stubs.backend.Backend
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start, and the README's start example: with the backend stand-in serving stubs/seed.json, MainActivity
// opens on the login screen; prints what it shows.
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun startBackend() = TestApp.startBackend()

    @After
    fun stopBackend() = Backend.stop()

    @Test
    fun startShowsLoginScreen() {
        compose.onNodeWithText("Acme Front Desk").assertIsDisplayed()
        compose.onNodeWithContentDescription("Acme Front Desk").assertIsDisplayed()
        compose.onNodeWithTag("login_email").assertIsDisplayed()
        compose.onNodeWithTag("login_password").assertIsDisplayed()
        val shown = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        }
        println("First screen shows: " + shown.joinToString(" | "))
    }
}
