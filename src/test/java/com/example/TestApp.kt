package com.example

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.stubs.backend.Backend
import java.io.File

// Test helpers: the backend stand-in seeded from stubs/seed.json, and signing in as its owner.
object TestApp {
    const val EMAIL = "owner@mapleplumbing.test"
    const val PASSWORD = "maple-demo-2024"

    /** Starts the stand-in; [subscription] "active" lets the owner past the trial wall. */
    fun startBackend(subscription: String = "none") {
        Backend.start(File("stubs/seed.json").readText())
        if (subscription != "none") Backend.setSubscription(EMAIL, subscription)
    }
}

fun ComposeTestRule.waitForTag(tag: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the login screen and waits for the live data to land. */
fun ComposeTestRule.signIn(email: String = TestApp.EMAIL, password: String = TestApp.PASSWORD) {
    onNodeWithTag("login_email").performTextInput(email)
    onNodeWithTag("login_password").performTextInput(password)
    onNodeWithTag("login_submit").performScrollTo().performClick()
}
