/*
 * Robolectric UI tests of the Setup tab and its dialogs: business details and website reading,
 * call forwarding codes, availability, the Google Calendar link and feed, the compliance fields,
 * and the CRM webhook test. openSetup starts an active subscription, signs in, opens the tab and
 * waits for the every-call forwarding code, which shows once the client row has loaded. Saved
 * values are read from the backend's in-memory first account through row, inside a poll, because
 * saves finish after the tap returns. Two tests use a local HttpServer, and openSlots checks that
 * saved availability changes the bookable slots.
 */
package com.example.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.example.MainActivity
import com.example.TestApp
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.stubs.backend.openSlots
import com.example.waitForTag
import com.example.waitForText
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CopyOnWriteArrayList

// The Setup tab and its dialogs through the real UI, against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    /**
     * A getter, so it reads the backend's account again on every use.
     */
    private val row get() = Backend.accounts.first().row

    // Signs in with a subscription and opens the Setup tab once the client row has loaded.
    private fun openSetup() {
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        compose.waitForTag("nav_tab_setup")
        compose.onNodeWithTag("nav_tab_setup").performClick()
        // The code shown is built from the account's forwarding number: **21*, then the digits,
        // then #.
        compose.waitForText("**21*16475550199#")
    }

    /**
     * Scrolls first because Setup is a long column and the button may sit below the visible area.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun setupShowsEachSettingAndSavesCompliance() {
        openSetup()
        // The hours read Mon–Sat with the weekday times, and Saturday's different hours also
        // appear as a line of their own.
        compose.onNodeWithTag("setup_hours_line").assertTextEquals("Mon–Sat · 08:00 AM – 05:00 PM")
        compose.onNodeWithText("Sat · 09:00 AM – 01:00 PM").assertExists()
        compose.onNodeWithTag("setup_google_status").assertTextEquals("Not connected")
        // The field's text holds its label followed by its value, so both are passed.
        compose.onNodeWithTag("setup_recording_statement_field").assertTextEquals("Recording statement", "This call may be recorded for quality.")
        listOf("setup_business_btn", "setup_forwarding_btn", "setup_availability_btn", "setup_google_connect_btn", "setup_rotate_feed_btn", "setup_plan_btn")
            .forEach { compose.onNodeWithTag(it).assertHasClickAction() }
        compose.onNodeWithTag("setup_transfer_number_field").performScrollTo().performTextInput("+1 416 555 0100")
        // This address is only saved here, and the test never calls the hook.
        compose.onNodeWithTag("setup_webhook_url_field").performScrollTo().performTextInput("http://127.0.0.1:9/hook")
        click("setup_compliance_save_btn")
        compose.waitUntil(10_000) { row.optString("webhook_url") == "http://127.0.0.1:9/hook" }
        // The one compliance button saves both fields.
        assertEquals("+1 416 555 0100", row.getString("transfer_number"))
    }

    @Test
    fun businessDetailsReadSiteAndSave() {
        openSetup()
        click("setup_business_btn")
        click("scrape_website_btn")
        compose.waitForTag("scrape_findings")
        // Matching by ancestor section ensures the phone and hours come from the findings and not
        // from text elsewhere in the dialog.
        compose.onNode(hasText("+1 416 555 0142") and hasAnyAncestor(hasTestTag("scrape_phone_section"))).assertExists()
        compose.onNode(hasText("Mon-Fri 8:00 AM", substring = true) and hasAnyAncestor(hasTestTag("scrape_hours_section"))).assertExists()
        compose.onNodeWithTag("website_hint").assertExists()
        compose.onNodeWithTag("dialog_name_field").performTextClearance()
        compose.onNodeWithTag("dialog_name_field").performTextInput("Maple Plumbing")
        click("save_business_btn")
        compose.waitUntil(10_000) { row.optString("business_name") == "Maple Plumbing" }
        // The new name reaches both the row and the Setup header.
        compose.onNodeWithTag("setup_business_name").assertTextEquals("Maple Plumbing")
        click("setup_business_btn")
        // The business dialog links on to the availability dialog.
        click("open_availability_btn")
        compose.waitForTag("calendar_sync_dialog")
    }

    @Test
    fun readSiteFailureShowsTheServiceMessage() {
        openSetup()
        click("setup_business_btn")
        compose.onNodeWithTag("dialog_website_field").performTextClearance()
        compose.onNodeWithTag("dialog_website_field").performTextInput("https://example.com")
        click("scrape_website_btn")
        compose.waitForText("Only pages on this machine can be read here")
        // A page off this machine is refused, and the service's message appears in the dialog's
        // status text.
        compose.onNodeWithTag("scrape_status_text").assertTextEquals("Only pages on this machine can be read here")
    }

    @Test
    fun forwardingModeGivesGsmCode() {
        openSetup()
        click("setup_forwarding_btn")
        compose.onNodeWithText("Only the ones I miss").performClick()
        // Missed-calls mode switches the prefix to *004* over the same digits, 16475550199.
        compose.onNodeWithTag("forwarding_gsm_code").assertTextEquals("*004*16475550199#")
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("call_forwarding_dialog")))
        // The dial button fills in the dialer with the code for the chosen mode.
        list.performScrollToNode(hasTestTag("test_dial_btn"))
        compose.onNodeWithTag("test_dial_btn").performClick()
        // The dialer intent carries the code as the scheme-specific part of its data URI, so the
        // code is compared without the scheme.
        assertEquals("*004*16475550199#", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data?.schemeSpecificPart)
        list.performScrollToNode(hasTestTag("save_forwarding_btn"))
        compose.onNodeWithTag("save_forwarding_btn").performClick()
        // Saving stores both the code and the mode label, and the Setup row then shows the new
        // code.
        compose.waitUntil(10_000) { row.optString("gsm_code") == "*004*16475550199#" }
        assertEquals("Only the ones I miss", row.getString("forward_mode"))
        compose.onNodeWithTag("setup_forwarding_code").assertTextEquals("*004*16475550199#")
    }

    @Test
    fun availabilityIsSavedAndOpenSlotsFollow() {
        openSetup()
        click("setup_availability_btn")
        // Several nodes read "Sun", and the first clickable one is the day toggle.
        compose.onAllNodes(hasText("Sun") and hasClickAction())[0].performScrollTo().performClick()
        // The standard preset sets every day to 9–5, so Saturday's end becomes 5 PM before its
        // start is moved to 7 AM, and Sunday gets 9–5.
        compose.onNodeWithText("9 AM – 5 PM (Standard)").performScrollTo().performClick()
        compose.onNode(hasText("9:00 AM") and hasAnyAncestor(hasTestTag("day_hours_row_Sat"))).performScrollTo().performClick()
        // onNodeWithText needs a single match, so 7:00 AM must appear only in the picker that was
        // just opened.
        compose.onNodeWithText("7:00 AM").performClick()
        compose.onNodeWithText("45 min").performScrollTo().performClick()
        compose.onNodeWithText("10 min").performScrollTo().performClick()
        compose.onNodeWithText("Pacific Time (PT - US & Canada)").performScrollTo().performClick()
        click("save_calendar_sync_dialog_btn")
        compose.waitUntil(10_000) { row.optString("time_zone") == "Pacific Time (PT - US & Canada)" }
        val hours = row.getJSONObject("day_hours")
        // Adding Sunday to the six days Mon–Sat gives seven.
        assertEquals(7, row.getJSONArray("working_days").length())
        assertEquals("""["7:00 AM","5:00 PM"]""", hours.getJSONArray("Sat").toString())
        assertEquals("""["9:00 AM","5:00 PM"]""", hours.getJSONArray("Sun").toString())
        assertEquals(45 to 10, row.getInt("slot_minutes") to row.getInt("buffer_minutes"))
        val zone = ZoneId.of("America/Vancouver")
        // next() skips today, so this Saturday is always ahead; its first open slot at 7:00
        // Vancouver time shows that the saved start and zone reach slot building.
        val saturday = LocalDate.now(zone).with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        assertEquals(saturday.atTime(7, 0).atZone(zone), openSlots(Backend.accounts.first(), saturday)!!.first())
    }

    @Test
    fun googleCalendarConnectDisconnectAndFeedRotate() {
        openSetup()
        click("setup_google_connect_btn")
        var opened: Intent? = null
        compose.waitUntil(10_000) {
            // The main looper is idled so that the view model's pending start of the browser runs
            // before the check.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { opened = it } != null
        }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The owner agrees on Google's page in the browser, then comes back to the app.
        URL(opened!!.dataString).readText()
        // Moving the activity through STARTED back to RESUMED acts as the return from the browser,
        // after which the tab shows the connected state.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForTag("setup_google_disconnect_btn")
        compose.onNodeWithTag("setup_google_status").assertTextEquals("Synced")
        click("setup_google_disconnect_btn")
        compose.waitForTag("setup_google_connect_btn")
        assertFalse(row.getBoolean("google_connected"))
        click("setup_rotate_feed_btn")
        // Rotating replaces the starting feed token, and the feed link shown uses the new token in
        // /cal/<token>.ics.
        compose.waitUntil(10_000) { row.optString("cal_token") != "cal_seed_token_1" }
        compose.waitForText("/cal/${row.getString("cal_token")}.ics", substring = true)
    }

    @Test
    fun crmWebhookTestShowsTheStatus() {
        val pings = CopyOnWriteArrayList<String>()
        // The receiver answers 202 with no body and collects each request body; the list copes
        // with writes from the server's thread.
        val receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/hook") { exchange ->
                pings += exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(202, -1)
                exchange.close()
            }
            start()
        }
        // finally stops the receiver even when an assertion fails, so its port and threads don't
        // carry into later tests.
        try {
            openSetup()
            compose.onNodeWithTag("setup_webhook_url_field").performScrollTo().performTextInput("http://127.0.0.1:${receiver.address.port}/hook")
            click("setup_test_webhook_btn")
            compose.waitForText("Test ping sent — your CRM answered HTTP 202")
            // Exactly one ping arrived, with the test_ping event body.
            assertEquals(listOf("""{"event":"test_ping"}"""), pings)
        } finally {
            receiver.stop(0)
        }
    }
}
