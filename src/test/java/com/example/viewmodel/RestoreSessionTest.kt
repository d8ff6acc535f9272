/*
 * Uses an empty compose rule with ActivityScenario, so MainActivity launches only after the test
 * has written a refresh token. The token goes into the "session" preferences under
 * "refresh_token", the same store SessionJobsTest reads after a UI sign-in. It comes from a real
 * password sign-in through SupabaseApi against Backend.
 */
package com.example.viewmodel

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.TestApp
import com.example.data.SupabaseApi
import com.example.stubs.backend.Backend
import com.example.waitForTag
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A saved refresh token signs the owner in at start; an unreachable server shows the offline card.
@RunWith(RobolectricTestRunner::class)
class RestoreSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stopBackend() = Backend.stop()

    private fun saveRefreshToken() {
        val session = SupabaseApi.signInWithEmail(TestApp.EMAIL, TestApp.PASSWORD).getOrThrow()
        // commit writes synchronously, so the token is stored before the activity launches and
        // looks for it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
            .edit().putString("refresh_token", session.refreshToken).commit()
    }

    @Test
    fun savedSessionRestoresAtStart() {
        TestApp.startBackend()
        saveRefreshToken()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The trial wall means the restore signed in: startBackend gives no subscription here,
            // so a restored session lands there.
            compose.waitForTag("trial_wall_start_btn")
        }
    }

    @Test
    fun unreachableServerShowsOfflineCardAndRetryRestores() {
        TestApp.startBackend()
        saveRefreshToken()
        // Stopping only after the save leaves a valid token that the start-up restore cannot reach
        // the server with.
        Backend.stop()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("offline_session_card")
            TestApp.startBackend()
            // Backend.start reloads the seed and clears every refresh token, so the first token is
            // unknown now and a fresh one must be saved before the retry.
            saveRefreshToken()
            compose.onNodeWithTag("retry_restore_btn").performClick()
            compose.waitForTag("trial_wall_start_btn")
        }
    }
}
