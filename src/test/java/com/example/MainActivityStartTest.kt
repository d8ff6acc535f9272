package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J1, and the README's start example: MainActivity opens on the login screen.
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginScreen() {
        compose.onNodeWithText("Acme Front Desk").assertIsDisplayed()
        compose.onNodeWithContentDescription("Acme Front Desk").assertIsDisplayed()
        compose.onNodeWithTag("login_email").assertIsDisplayed()
        compose.onNodeWithTag("login_password").assertIsDisplayed()
        println("First screen: " + compose.onNodeWithText("Your AI receptionist, in your pocket").fetchSemanticsNode().config)
    }
}
