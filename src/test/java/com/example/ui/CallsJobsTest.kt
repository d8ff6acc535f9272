/*
 * Robolectric UI tests of the calls tab: the counts per category, search, refresh and load errors,
 * the call detail actions, recording playback, the plan lock on playback, and the CSV export.
 * openCalls starts the backend with an active subscription, patches the owner's row before sign-in
 * and opens the tab once the first call card shows. A local HttpServer made by crmWebhook acts as
 * the CRM endpoint and records the bodies it receives, and the @After step stops it along with the
 * backend. Server state is checked through SupabaseApi or the backend's recorded SMS and calendar
 * events, while UI state is read from test tags and content descriptions.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.TestApp
import com.example.data.SupabaseApi
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.waitForTag
import com.example.waitForText
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress

// The calls tab, the call detail, recordings and the CSV export, through the real UI.
// A tall screen keeps every call card and detail button on screen, clear of the bottom bar.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CallsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private var crm: HttpServer? = null

    @After
    fun stop() {
        Backend.stop()
        crm?.stop(0)
    }

    // Starts the backend with [patch] on the owner's row, signs in and opens the Calls tab.
    private fun openCalls(patch: JSONObject = JSONObject()) {
        TestApp.startBackend(subscription = "active")
        // The patch lands before sign-in, so the app's first load already sees it.
        SupabaseApi.updateClient(ownerToken(), patch, "row_1").getOrThrow()
        compose.signIn()
        compose.waitForTag("nav_tab_calls")
        compose.onNodeWithTag("nav_tab_calls").performClick()
        compose.waitForTag("call_item_call_1")
    }

    private fun ownerToken() = SupabaseApi.signInWithEmail(TestApp.EMAIL, TestApp.PASSWORD).getOrThrow().accessToken

    // A CRM endpoint answering [status]; the bodies it got land in the list returned.
    private fun crmWebhook(status: Int): Pair<String, MutableList<JSONObject>> {
        // The list is synchronized because the exchange handler runs on the server's threads while
        // the test reads it.
        val got = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
        // Port 0 lets the system choose a free port, and the real port is read back to build the
        // URL.
        crm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/hook") { ex ->
                got += JSONObject(ex.requestBody.readBytes().decodeToString())
                // A length of -1 sends the status with no response body.
                ex.sendResponseHeaders(status, -1)
                ex.close()
            }
            start()
        }
        return "http://127.0.0.1:${crm!!.address.port}/hook" to got
    }

    private fun waitForDescription(tag: String, text: String) = compose.waitUntil(10_000) {
        // The content description is a list, so it is compared with a one-entry list; the handled
        // toggle shows its state only through this text.
        compose.onNodeWithTag(tag).fetchSemanticsNode().config.getOrNull(SemanticsProperties.ContentDescription) == listOf(text)
    }

    @Test
    fun callsListCountsSearchRefreshAndLoadError() {
        openCalls()
        // There are four calls, one in each category, and each label is awaited because the counts
        // arrive with the load.
        for (label in listOf("ALL (4)", "BOOKED (1)", "LEADS (1)", "MESSAGES (1)", "SPAM (1)")) compose.waitForText(label)
        compose.onNodeWithTag("category_tab_SPAM").performClick()
        // The SPAM tab hides the first call and shows the fourth.
        compose.waitUntil { compose.onAllNodesWithTag("call_item_call_1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("call_item_call_4").assertIsDisplayed()
        compose.onNodeWithTag("category_tab_ALL").performClick()
        compose.onNodeWithTag("calls_search_input").performTextInput("furnace")
        // Searching "furnace" filters out call_1 while call_2 stays.
        compose.waitUntil { compose.onAllNodesWithTag("call_item_call_1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("call_item_call_2").assertIsDisplayed()

        // Refresh picks up a change made elsewhere; with the server gone the load error shows.
        SupabaseApi.updateCallHandled(ownerToken(), "call_2", true).getOrThrow()
        compose.onNodeWithTag("refresh_calls_btn").performClick()
        waitForDescription("toggle_handled_call_2", "Handled — tap to mark unhandled")
        Backend.stop()
        compose.onNodeWithTag("refresh_calls_btn").performClick()
        compose.waitForText("Couldn't load your calls")
    }

    @Test
    fun callDetailTranscriptHandledSmsCrmAndFollowUp() {
        val (hook, got) = crmWebhook(200)
        // The webhook URL points at the local server and google_connected is set; the follow-up at
        // the end expects a calendar event.
        openCalls(JSONObject().put("webhook_url", hook).put("google_connected", true))
        compose.onNodeWithTag("call_item_call_2").performClick()
        compose.waitForTag("call_detail_dialog")
        compose.onNodeWithTag("transcript_line_0").assertIsDisplayed()

        compose.onNodeWithTag("detail_mark_handled_btn").performClick()
        compose.waitForText("Handled — mark unhandled", substring = true)
        val token = ownerToken()
        // The label changes in the UI first, and this poll confirms that the server row was
        // written too.
        compose.waitUntil(10_000) { SupabaseApi.fetchCalls(token).getOrThrow().first { it.id == "call_2" }.isHandled }

        compose.onNodeWithTag("detail_send_sms_btn").performClick()
        compose.waitUntil(10_000) { Backend.sentSms(TestApp.EMAIL).isNotEmpty() }
        // single() also checks that exactly one SMS went out.
        val sms = Backend.sentSms(TestApp.EMAIL).single()
        assertEquals("+1 647 555 0123", sms.getString("to"))
        assertTrue(sms.getString("body").contains("Maple Plumbing"))

        compose.onNodeWithTag("detail_sync_crm_btn").performClick()
        compose.waitForText("CRM webhook answered HTTP 200")
        // The endpoint got the caller's name in its body, and single() checks that exactly one
        // post was made.
        assertEquals("Marcus Lee", got.single().getString("name"))

        compose.onNodeWithTag("detail_follow_up_btn").performClick()
        compose.waitForTag("follow_up_dialog")
        compose.onNodeWithTag("follow_up_confirm_btn").performClick()
        compose.waitUntil(10_000) { Backend.calendarEvents(TestApp.EMAIL).isNotEmpty() }
        val event = Backend.calendarEvents(TestApp.EMAIL).single()
        assertEquals("Call back Marcus Lee", event.getString("title"))
        // The follow-up time confirmed by default is tomorrow at 10:00 in the device zone,
        // compared as an ISO instant string.
        val tomorrowTen = java.time.LocalDate.now().plusDays(1).atTime(10, 0).atZone(java.time.ZoneId.systemDefault()).toInstant()
        assertEquals(tomorrowTen.toString(), event.getString("start"))
    }

    @Test
    fun playRecordingThenSecondTapStops() {
        val played = mutableListOf<DataSource>()
        // Each data source the player opens is recorded and given a 60 s duration, so the shadow
        // player has media to play.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(60_000, 0) }
        openCalls()
        compose.onNodeWithTag("play_recording_btn").performClick()
        waitForDescription("play_recording_btn", "Stop playback")
        // The first tap opened exactly one source.
        assertEquals(1, played.size)
        compose.onNodeWithTag("play_recording_btn").performClick()
        waitForDescription("play_recording_btn", "Play recording")
    }

    @Test
    fun planWithoutPlaybackShowsLock() {
        // On the solo plan, recordings are listed as on file, but the lock text takes the place of
        // playback and no play button is composed.
        openCalls(JSONObject().put("plan", "solo"))
        compose.waitForText("Recorded and on file — playback is on Pro and above")
        assertTrue(compose.onAllNodesWithTag("play_recording_btn").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun exportWritesCsv() {
        openCalls()
        compose.onNodeWithTag("export_csv_btn").performClick()
        compose.waitForText("Exported!")
        // The export goes under the activity's cache directory, in exports/, with a fixed file
        // name.
        val csv = File(compose.activity.cacheDir, "exports/receptionist-calls.csv").readText()
        assertTrue(csv.startsWith("started_at,duration_s"))
        // Both callers' names from the seeded calls appear in the exported text.
        assertTrue(csv.contains("Dana Whitfield") && csv.contains("Marcus Lee"))
    }

    @Test
    fun webhookAnswering500AndHandledToggleFailing() {
        val (hook, _) = crmWebhook(500)
        openCalls(JSONObject().put("webhook_url", hook))
        compose.onNodeWithTag("call_item_call_2").performClick()
        compose.onNodeWithTag("detail_sync_crm_btn").performClick()
        // The message reports whatever status the CRM answered.
        compose.waitForText("CRM webhook answered HTTP 500")
        compose.onNodeWithTag("close_call_detail_btn").performClick()

        // The toggle flips at once, then flips back when the save fails.
        Backend.stop()
        compose.onNodeWithTag("toggle_handled_call_2").performClick()
        compose.waitForText("Couldn't update the call", substring = true)
        // Waiting on the description rather than on the notice confirms that the toggle's state
        // was rolled back.
        waitForDescription("toggle_handled_call_2", "Mark handled")
    }
}
