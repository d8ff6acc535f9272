/*
 * Robolectric UI tests of the home tab and of appointments, run through MainActivity by test tag
 * against the backend that TestApp starts. Each test starts with an active subscription, signs in
 * and waits for the first appointment card, and the backend is stopped afterwards. The add dialog
 * picks a day on the month calendar through pickDay and then a slot chip; one test books that same
 * slot directly through SupabaseApi so that the app's submit collides with it. The detail test
 * runs cancel, confirm, SMS reminder and reschedule in one sequence and reads each result from the
 * status label.
 */
package com.example.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.TestApp
import com.example.data.SupabaseApi
import com.example.model.businessZone
import com.example.signIn
import com.example.stubs.backend.Backend
import com.example.waitForTag
import com.example.waitForText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

// The home tab, adding an appointment on an open slot, and the appointment detail.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AppointmentsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // An open day two or more days ahead (the seed's Mon-Sat hours all hold an 11:00 AM slot).
    private val openDay = generateSequence(LocalDate.now().plusDays(2)) { it.plusDays(1) }.first { it.dayOfWeek != DayOfWeek.SUNDAY }

    @Before
    fun signIn() {
        TestApp.startBackend(subscription = "active")
        compose.signIn()
        // Waiting for the first card makes sure the client data has loaded before any test taps.
        compose.waitForTag("appointment_card_apt_1")
    }

    @After
    fun stopBackend() = Backend.stop()

    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    private fun pickDay(day: LocalDate) {
        // Both days these tests pick are at most six days ahead, so one tap on "Next month" is
        // enough when the day falls in the next month.
        if (YearMonth.from(day) != YearMonth.now()) compose.onNodeWithContentDescription("Next month").performClick()
        click("month_cal_day_$day")
    }

    /**
     * Polls the status label for up to ten seconds because the change is saved before the label
     * updates; a failing assertTextEquals counts as not there yet.
     */
    private fun waitForStatus(label: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithTag("appointment_status").assertTextEquals(label) }.isSuccess
    }

    @Test
    fun homeShowsCallsLeadsTrafficAndAppointments() {
        compose.onNodeWithTag("nav_tab_home").assertIsDisplayed()
        compose.onNodeWithText("2 to handle").assertIsDisplayed()
        compose.onNodeWithText("1 new").assertIsDisplayed()
        // Four calls in four hours, one of them a lead.
        compose.onNodeWithText("1 calls · 1 leads").assertIsDisplayed()
        compose.onNodeWithText("Priya Nair").assertIsDisplayed()
        compose.onNodeWithTag("appointment_card_apt_1").assertIsDisplayed()
    }

    @Test
    fun addAppointmentOnOpenSlotShowsInList() {
        click("home_add_appointment_btn")
        compose.onNodeWithTag("input_apt_client_name").performTextInput("Jordan Test")
        compose.onNodeWithTag("input_apt_client_phone").performTextInput("+1 416 555 0100")
        pickDay(openDay)
        compose.waitForTag("slot_chip_11_00_AM")
        click("slot_chip_11_00_AM")
        click("submit_add_appointment_btn")
        // The dialog closing shows that the booking went through, and the new client's name then
        // appears in the list.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("add_appointment_dialog").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Jordan Test")
    }

    @Test
    fun closedDayAndTakenSlotAreRefused() {
        click("home_add_appointment_btn")
        compose.onNodeWithTag("input_apt_client_name").performTextInput("Jordan Test")
        compose.onNodeWithTag("input_apt_client_phone").performTextInput("+1 416 555 0100")
        // nextOrSame picks today when today is Sunday, and the calendar refuses that day as closed
        // too.
        pickDay(LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)))
        compose.waitForText("Closed that day")
        pickDay(openDay)
        compose.waitForTag("slot_chip_11_00_AM")
        // Someone else takes the slot while the dialog shows it.
        val start = openDay.atTime(LocalTime.of(11, 0)).atZone(businessZone("Eastern Time (ET - US & Canada)")).toInstant()
        SupabaseApi.bookAppointment("maple-plumbing", start.toString(), "Other Caller", "+1 416 555 0199").getOrThrow()
        click("slot_chip_11_00_AM")
        click("submit_add_appointment_btn")
        // The refusal comes back from the server, and the dialog stays open so that another slot
        // can be picked.
        compose.waitForText("That time is not available", substring = true)
        compose.onNodeWithTag("add_appointment_dialog").assertIsDisplayed()
    }

    @Test
    fun appointmentDetailConfirmsCancelsRemindsAndReschedules() {
        click("appointment_card_apt_1")
        // Cancel comes first, which shows that a cancelled appointment can still be confirmed
        // again.
        click("appointment_cancel_btn")
        waitForStatus("Cancelled")
        click("appointment_confirm_btn")
        waitForStatus("Confirmed")
        click("appointment_sms_btn")
        // The reminder is checked in the backend's record of sent SMS: it must go to the client's
        // number and carry the expected reference in its body.
        compose.waitUntil(10_000) {
            Backend.sentSms(TestApp.EMAIL).any { it.getString("to") == "+1 416 555 0187" && "MPH4K7" in it.getString("body") }
        }
        click("appointment_detail_close")
        // Straight into reschedule from the home card.
        click("appointment_reschedule_apt_1")
        pickDay(openDay)
        compose.waitForTag("reschedule_slot_11_00_AM")
        click("reschedule_slot_11_00_AM")
        waitForStatus("Rescheduled")
        compose.waitForText("11:00 AM", substring = true)
    }
}
