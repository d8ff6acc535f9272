/*
 * Calls AppViewModel's availability setters directly and reads availabilityConfig after each one.
 * Setting Saturday's hours before the preset proves that a preset wipes earlier per-day hours,
 * leaving dayHours empty. The time zone label must resolve to a ZoneId on uiState.
 */
package com.example.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.ZoneId

// The availability rules the calendar settings rest on: a preset is every day's hours, a day's own hours change that day only.
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    @Test
    fun presetReplacesEveryDaysHoursAndDayHoursChangeOneDay() {
        val viewModel = AppViewModel(RuntimeEnvironment.getApplication())
        viewModel.setDayHours("Sat", "9:00 AM", "1:00 PM")
        viewModel.applyHoursPreset("8:00 AM", "6:00 PM")
        var av = viewModel.uiState.value.availabilityConfig
        assertEquals(Triple("8:00 AM", "6:00 PM", emptyMap<String, Pair<String, String>>()), Triple(av.startTime, av.endTime, av.dayHours))

        viewModel.setDayHours("Mon", "7:30 AM", "6:00 PM")
        av = viewModel.uiState.value.availabilityConfig
        // A later day's hours are stored on their own, and the preset's start and end stay as they
        // were.
        assertEquals(mapOf("Mon" to ("7:30 AM" to "6:00 PM")), av.dayHours)
        assertEquals("8:00 AM" to "6:00 PM", av.startTime to av.endTime)

        viewModel.updateTimeZone("Pacific Time (PT - US & Canada)")
        assertEquals(ZoneId.of("America/Vancouver"), viewModel.uiState.value.businessZoneId)
    }
}
