/*
 * Checks preview and the signed-in shell through MainActivity against Backend. Data is shaped
 * before sign-in in two ways. setPlan signs in through SupabaseApi and updates the client row over
 * HTTP. The other way edits rows in Backend.accounts in place, which the server returns as they
 * are because it keeps them in memory. Layout depends on the plan, since a six-tab plan moves tabs
 * under More, and on screen width, set with Robolectric @Config qualifiers.
 */
package com.example.viewmodel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.MainActivity
import com.example.TestApp
import com.example.data.SupabaseApi
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.waitForTag
import com.example.waitForText
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// Preview, the shell (tabs by plan, bar or rail, More menu, header, theme, notice) and the leads inbox.
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = Backend.stop()

    private fun setPlan(plan: String) {
        // A separate sign-in supplies the access token, and fetchClient supplies the row id;
        // Backend changes the row only when that id matches.
        val session = SupabaseApi.signInWithEmail(TestApp.EMAIL, TestApp.PASSWORD).getOrThrow()
        val row = SupabaseApi.fetchClient(session.accessToken).getOrThrow()
        SupabaseApi.updateClient(session.accessToken, JSONObject().put("plan", plan), row.getString("id")).getOrThrow()
    }

    @Test
    fun previewShowsSampleContentWithoutSignIn() {
        // The preview link may sit below the fold of the login screen, so it is scrolled to before
        // the click.
        compose.onNodeWithTag("login_preview").performScrollTo().performClick()
        compose.onNodeWithTag("nav_tab_calls").performClick()
        // No Backend is started here, so any data shown must come from SampleContent.
        compose.onNodeWithText(SampleContent.calls.first().callerName).assertIsDisplayed()
        compose.onNodeWithTag("nav_tab_leads").performClick()
        compose.onNodeWithTag("leads_open_setup_btn").performClick()
        compose.onNodeWithTag("setup_screen").assertExists()
    }

    @Test
    fun signedInShellShowsHeaderTabsThemeNoticeAndLeads() {
        TestApp.startBackend(subscription = "active")
        // Tom's lead carries a negative UTC offset; the card shows the same instant.
        val tom = Backend.accounts.first().leads.first { it.getString("name") == "Tom Becker" }
        val tomAt = Instant.parse(tom.getString("submitted_at"))
        // Instant.toString always ends in Z; rewriting it at -05:00 keeps the same instant (14:00Z
        // becomes 09:00-05:00), so the app must honour the offset.
        tom.put("submitted_at", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(tomAt.atOffset(ZoneOffset.ofHours(-5))))
        compose.signIn()
        compose.waitForTag("top_notice")
        compose.waitForText("Maple Plumbing & Heating")
        compose.onNodeWithTag("header_plan").assertIsDisplayed()
        // With the seeded plan, every tab fits in the bar, so there is no More tab.
        compose.onNodeWithTag("nav_tab_more").assertDoesNotExist()
        compose.onNodeWithTag("top_notice").performClick()
        // Five seconds replaces waitUntil's default timeout of one second.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("top_notice").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Dark mode").performClick()
        // The toggle's description flips to the other mode, showing that the theme changed.
        compose.onNodeWithContentDescription("Light mode").assertExists()
        compose.onNodeWithTag("nav_tab_leads").performClick()
        compose.waitForText("Sofia Martins")
        compose.onNodeWithText("Facebook lead form").assertIsDisplayed()
        // The card shows when the lead came in, in the device's zone.
        val submitted = Instant.parse(Backend.accounts.first().leads.first { it.getString("name") == "Sofia Martins" }.getString("submitted_at"))
        // The expected label is formatted in the device's zone, the same zone the card is required
        // to use.
        compose.onNodeWithText(DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault()).format(submitted)).assertExists()
        // The rewritten lead may be off screen, so the list holding the first lead is scrolled
        // until a card shows tomAt's time. tomAt is the instant parsed before the rewrite.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Sofia Martins")))
            .performScrollToNode(hasText(DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault()).format(tomAt)))
    }

    @Test
    fun sixTabPlanPutsLeadsAndChatbotUnderMore() {
        TestApp.startBackend(subscription = "active")
        // The plan is set before sign-in, so the first load already sees six tabs.
        setPlan("bundlepro")
        compose.signIn()
        compose.waitForTag("nav_tab_more")
        compose.onNodeWithTag("nav_tab_more").performClick()
        compose.onNodeWithTag("nav_more_leads").performClick()
        compose.waitForText("Sofia Martins")
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideScreenUsesRail() {
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        compose.waitForTag("rail_tab_courtney")
        compose.onNodeWithTag("nav_tab_home").assertDoesNotExist()
    }

    @Test
    fun leadsLoadErrorShowsCard() {
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        compose.waitForText("Maple Plumbing & Heating")
        // The server stops after the first load, so the later leads request must fail and show its
        // error card.
        Backend.stop()
        compose.onNodeWithTag("nav_tab_calls").performClick()
        compose.onNodeWithContentDescription("Refresh calls", useUnmergedTree = true).performClick()
        compose.onNodeWithTag("nav_tab_leads").performClick()
        compose.waitForText("Could not load your leads just now", substring = true)
    }
}
