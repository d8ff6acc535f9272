/*
 * Robolectric UI tests of the paid parts of the app: the trial wall, plan change, cancel and
 * resume, the billing portal, the recordings add-on and the chatbot tab. Each test starts the
 * backend itself, some with an active subscription, and may patch the client row through
 * SupabaseApi before signing in so that the app loads the patched values. URLs the app opens are
 * read back from Robolectric's record of started activities through openedUrl, and row() reads the
 * account state after the steps. Taps go through tap, which waits for the tag first.
 */
package com.example.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.TestApp
import com.example.data.SupabaseApi
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.WEB_DASHBOARD_URL
import com.example.waitForTag
import com.example.waitForText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Trial wall, chatbot tab, plan dialog and recordings add-on against the billing stand-in.
// A tall screen keeps every section of the plan dialog composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class BillingJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    @Test
    fun unpaidOwnerOnlyReachesCheckout() {
        TestApp.startBackend()
        compose.signIn()
        tap("trial_wall_start_btn")
        // Without a subscription, the start button opens the checkout for the pro plan rather than
        // letting the owner into the app.
        assertEquals("http://127.0.0.1:8787/billing/checkout?plan=pro", openedUrl())
        // Without a subscription a plan change opens the checkout too.
        val model = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        compose.runOnUiThread { model.changePlan("starter") }
        assertEquals("http://127.0.0.1:8787/billing/checkout?plan=starter", openedUrl())
        compose.onNodeWithTag("trial_wall_start_btn").assertIsDisplayed()
        // Opening the checkout leaves the stored status unchanged, and the wall is still shown.
        assertEquals("none", row().getString("subscription_status"))
    }

    @Test
    fun planChangeCancelResumeAndManageBilling() {
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        // The notice is awaited first so that waitNoticeGone cannot pass before the notice has
        // even appeared.
        compose.waitForTag("top_notice")
        waitNoticeGone()
        tap("header_upgrade")
        tap("change_plan_starter_btn")
        tap("confirm_plan_change_btn")
        compose.waitForText("Your plan is now starter.")
        tap("cancel_plan_btn")
        tap("confirm_cancel_btn")
        // Resume is tapped only after the pending-cancel text appears, and the cancel button
        // coming back shows that the resume took effect.
        compose.waitForTag("cancel_pending_text")
        tap("resume_plan_btn")
        tap("confirm_resume_btn")
        compose.waitForTag("cancel_plan_btn")
        assertEquals("active", row().getString("subscription_status"))
        assertEquals("starter", row().getString("plan"))
        tap("manage_billing_btn")
        assertEquals("http://127.0.0.1:8787/billing/portal", openedUrl())
    }

    @Test
    fun recordingsAddonFailsUnpaidAndUnlocksWithSubscription() {
        TestApp.startBackend(subscription = "active")
        // The plan is set to solo before sign-in, so the app loads a plan on which the add-on
        // button is shown.
        patchRow(JSONObject().put("plan", "solo"))
        compose.signIn()
        compose.waitForTag("top_notice")
        waitNoticeGone()
        tap("header_upgrade")
        // The subscription is dropped only once the dialog is open, so the button is there but the
        // server refuses it with its message; restoring the subscription lets the second tap
        // succeed.
        Backend.setSubscription(TestApp.EMAIL, "none")
        tap("add_recordings_addon_btn")
        compose.waitForText("No active subscription: start a plan first")
        Backend.setSubscription(TestApp.EMAIL, "active")
        tap("add_recordings_addon_btn")
        compose.waitForText("Active")
        assertTrue(row().getBoolean("recordings_addon"))
    }

    @Test
    fun chatbotTabUsageSnippetAndDashboard() {
        TestApp.startBackend(subscription = "active")
        // chat_enabled brings up the chatbot tab, which is reached through the More overflow
        // rather than from the bar.
        patchRow(JSONObject().put("chat_enabled", true))
        compose.signIn()
        compose.waitForTag("top_notice")
        tap("nav_tab_more")
        tap("nav_more_chatbot")
        compose.waitForText("active this month — ", substring = true)
        tap("chatbot_copy_snippet_btn")
        compose.waitForText("Copied — paste it before </body> on every page")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!
        // The copied snippet carries the business slug in its data-biz attribute.
        assertTrue(clip.getItemAt(0).text.contains("data-biz=\"maple-plumbing\""))
        tap("chatbot_open_dashboard_btn")
        assertEquals(WEB_DASHBOARD_URL, openedUrl())
        // The plan dialog carries the same usage line.
        waitNoticeGone()
        tap("header_upgrade")
        compose.waitUntil(10_000) {
            // Matching only text under plan_usage_dialog keeps the chatbot screen's own usage line
            // from satisfying the wait.
            compose.onAllNodes(hasText("active this month", substring = true) and hasAnyAncestor(hasTestTag("plan_usage_dialog")))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun tap(tag: String) {
        // Waiting first means a tap never fails just because its node has not been composed yet.
        compose.waitForTag(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    // The top notice lies over the header; taps wait until it has gone.
    private fun waitNoticeGone() =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("top_notice").fetchSemanticsNodes().isEmpty() }

    // The next URL the app opened with ACTION_VIEW.
    private fun openedUrl(): String? {
        // url is set inside the polled block, since waitUntil only takes a true or false condition
        // and returns nothing.
        var url: String? = null
        compose.waitUntil(10_000) {
            compose.waitForIdle() // runs the main looper, where the view model opens the URL
            val shadow = shadowOf(RuntimeEnvironment.getApplication())
            // Started activities are drained up to the first ACTION_VIEW: intents before it are
            // consumed and dropped, and any after it stay queued for the next call.
            generateSequence { shadow.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.let { url = it.dataString }
            url != null
        }
        // waitUntil throws after ten seconds if nothing was found, so a normal return always
        // carries a URL.
        return url
    }

    /**
     * Each helper signs in again for a fresh token, and the row it patches is always row_1.
     */
    private fun token() = SupabaseApi.signInWithEmail(TestApp.EMAIL, TestApp.PASSWORD).getOrThrow().accessToken
    private fun row() = SupabaseApi.fetchClient(token()).getOrThrow()
    private fun patchRow(patch: JSONObject) = SupabaseApi.updateClient(token(), patch, "row_1").getOrThrow()
}
