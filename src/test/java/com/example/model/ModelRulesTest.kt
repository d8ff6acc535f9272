/*
 * Unit checks of the model and view-model rules, with no UI: plan strings to features and tabs,
 * how the bottom bar splits, GSM forwarding codes, how a time zone is picked, lead source chips,
 * the calls CSV with its durations, and the chat usage sentence. Each test calls the pure
 * functions directly and compares them with fixed values, so there is no shared state and no call
 * order to keep.
 */
package com.example.model

import com.example.viewmodel.NavigationTab
import com.example.viewmodel.barLayout
import com.example.viewmodel.tabsFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneId

class ModelRulesTest {
    @Test
    fun planFeaturesDecideTabsAndBar() {
        // The padded, mixed-case plan string still resolves to the bundle, so planFeatures matches
        // it after trimming and case folding.
        val bundle = planFeatures(" BundlePro ")
        assertTrue(bundle.voice && bundle.chat)
        assertEquals("pro", bundle.tier)
        assertEquals("Complete Pro", bundle.label)
        val chatOnly = planFeatures("chatgrowth")
        assertTrue(chatOnly.chatOnly)
        assertEquals(listOf(NavigationTab.HOME, NavigationTab.LEADS, NavigationTab.CHATBOT, NavigationTab.SETUP), tabsFor(chatOnly))
        assertEquals("Solo", planFeatures("solo").label)
        assertFalse(NavigationTab.CHATBOT in tabsFor(planFeatures("solo")))
        // The chatbot tab depends on the chat flag as well as on the plan: solo alone hides it,
        // and solo with chatEnabled shows it.
        assertTrue(NavigationTab.CHATBOT in tabsFor(planFeatures("solo", chatEnabled = true)))

        // The six bundle tabs do not fit the bar: four stay on it with Setup kept last, and the
        // other two go to the overflow list in their order.
        val (primary, overflow) = barLayout(tabsFor(bundle))
        assertEquals(listOf(NavigationTab.HOME, NavigationTab.CALLS, NavigationTab.COURTNEY, NavigationTab.SETUP), primary)
        assertEquals(listOf(NavigationTab.LEADS, NavigationTab.CHATBOT), overflow)
        // The pro tab list fits the bar as it is, so barLayout returns it unchanged, paired with
        // an empty overflow.
        assertEquals(tabsFor(planFeatures("pro")) to emptyList<NavigationTab>(), barLayout(tabsFor(planFeatures("pro"))))
    }

    @Test
    fun gsmForwardCodeByMode() {
        // Only the digits are kept: "+1 (555) 010-2000" becomes 15550102000 inside **21* for every
        // call, while the ten-digit number below gets the *004* prefix for missed calls and no
        // country digit is added.
        assertEquals("**21*15550102000#", gsmForwardCode("+1 (555) 010-2000", "Every call"))
        assertEquals("*004*5550102000#", gsmForwardCode("555-010-2000", "Only the ones I miss"))
        // Input with no digits in it gives an empty code.
        assertEquals("", gsmForwardCode("none", "Every call"))
    }

    @Test
    fun zonesFromLabelsIdsAndPhones() {
        assertEquals(ZoneId.of("America/Halifax"), businessZone("Atlantic Time (AST - Halifax)"))
        // A label that matches nothing falls back to America/Toronto.
        assertEquals(ZoneId.of("America/Toronto"), businessZone("somewhere"))
        // A valid zone id wins over the phone number, and an invalid one falls back to the 604
        // area code; with a null or blank id, both numbers shown give America/Halifax.
        assertEquals(ZoneId.of("Europe/Paris"), clientZone("Europe/Paris", "4165550100"))
        assertEquals(ZoneId.of("America/Vancouver"), clientZone("Not/AZone", "+1 604 555 0100"))
        assertEquals(ZoneId.of("America/Halifax"), clientZone(null, "555-0100"))
        assertEquals(ZoneId.of("America/Halifax"), clientZone(" ", "2125550100"))
    }

    @Test
    fun leadSourceChips() {
        assertEquals(LeadSource("Instagram DM", LeadNetwork.INSTAGRAM), leadSource("instagram-dm"))
        // A source that names both networks maps to Instagram.
        assertEquals(LeadNetwork.INSTAGRAM, leadSource("facebook-and-instagram-ad").network)
        assertEquals(LeadSource("Facebook", LeadNetwork.FACEBOOK), leadSource("Facebook-Page"))
        // A source that is not recognised keeps its own text as the label under the web network,
        // and a blank source gets the "Web lead" label.
        assertEquals(LeadSource("Pricing Page", LeadNetwork.WEB), leadSource("Pricing Page"))
        assertEquals(LeadSource("Web lead", LeadNetwork.WEB), leadSource("  "))
    }

    @Test
    fun callsCsvQuotesAndDurations() {
        val call = CallRecord(
            id = "1", callerName = "Ann \"AJ\" Lee", initials = "AL", phoneNumber = "", timestamp = "Mon 9:00",
            summary = "Needs, a quote", category = CallCategory.LEADS, durationSeconds = 125, isHandled = true,
            transcript = emptyList(), startedIso = "2026-01-05T14:00:00Z", outcome = "lead", callerNumber = "+14165550100"
        )
        // lines[2] being empty shows that the CSV ends with a newline after its last row.
        val lines = callsCsv(listOf(call)).split("\n")
        assertTrue(lines[0].startsWith("started_at,duration_s,outcome,"))
        // Text fields are quoted and inner quotes are doubled, so the comma in the summary stays
        // within one field; numbers are written bare and the handled flag is written as yes.
        assertEquals(
            "\"2026-01-05T14:00:00Z\",125,\"lead\",\"+14165550100\",\"Needs, a quote\",\"Ann \"\"AJ\"\" Lee\",\"Mon 9:00\",yes,\"\",\"\"",
            lines[1]
        )
        assertEquals("", lines[2])
        assertEquals("2:05", formatCallDuration(125))
        // Minutes are never carried into hours, so 3725 s shows as 62 minutes 5 seconds; negative
        // input shows 0:00.
        assertEquals("62:05", formatCallDuration(3725))
        assertEquals("0:00", formatCallDuration(-4))
    }

    @Test
    fun chatUsageSentenceAndPeriod() {
        // One conversation takes the singular and, with WhatsApp at zero, no split is added; 5 = 3
        // on the website + 2 on WhatsApp adds the split after a dash. periodWord(false) gives
        // "month" and periodWord(true) gives "billing period".
        assertEquals("1 conversation active this month", chatUsageSentence(ChatUsage(1, 1, 0, "", ""), periodWord(false)))
        assertEquals(
            "5 conversations active this billing period — 3 on your website, 2 on WhatsApp",
            chatUsageSentence(ChatUsage(5, 3, 2, "", ""), periodWord(true))
        )
    }
}
