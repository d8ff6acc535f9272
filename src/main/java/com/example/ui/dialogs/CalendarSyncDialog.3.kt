package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyanAccent
import com.example.ui.theme.emeraldGreen
import com.example.ui.theme.textMuted

// The calendar sync card's content and the small callbacks that the dialog's controls invoke.

@Composable
private fun ColumnScope.CalendarSyncCardContent(
    calendarConnected: Boolean,
    calendarStatus: String
) {
    // The ColumnScope receiver means this can only be called from inside a Column's content.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.CloudSync,
                    contentDescription = "Sync",
                    modifier = Modifier.size(16.dp),
                    tint = cyanAccent
                )
                Text(
                    text = "GOOGLE CALENDAR",
                    color = cyanAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Green bold marks a live connection, while muted normal weight signals it is off.
            Text(
                text = if (calendarConnected) "Connected" else "Not connected",
                color = if (calendarConnected) emeraldGreen else textMuted,
                fontSize = 10.sp,
                fontWeight = if (calendarConnected) FontWeight.Bold else FontWeight.Normal
            )
        }

        // calendarStatus is shown only while connected, as the lead of the sentence. When
        // disconnected it is ignored, and fixed text explains that booking falls back to the
        // listed hours.
        Text(
            text = if (calendarConnected) {
                "$calendarStatus — bookings are written to this calendar, and " +
                    "anything already on it blocks the times your receptionist offers."
            } else {
                "Not connected yet. Connect Google Calendar from Setup → Calendar " +
                    "Sync; until then your line books against the hours below alone."
            },
            color = textMuted,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}

private fun dayToggleClick(onToggleDay: (String) -> Unit, day: String) = onToggleDay(day)

private fun presetApplyClick(
    onApplyPreset: (String, String) -> Unit,
    start: String,
    end: String
) = onApplyPreset(start, end)

/**
 * Only the start changes. The day's current end is passed back unchanged, in the day, start, end
 * order that onSetDayHours takes.
 */
private fun dayStartPicked(
    onSetDayHours: (String, String, String) -> Unit,
    day: String,
    dayEnd: String,
    picked: String
) = onSetDayHours(day, picked, dayEnd)

/**
 * This mirrors dayStartPicked: the current start is kept and the picked value becomes the end.
 */
private fun dayEndPicked(
    onSetDayHours: (String, String, String) -> Unit,
    day: String,
    dayStart: String,
    picked: String
) = onSetDayHours(day, dayStart, picked)

/**
 * These forwarders pass values through as given, with no clamping or checks, so any range check
 * has to happen in the callback.
 */
private fun slotDurationChanged(onUpdateSlotDuration: (Int) -> Unit, mins: Int) =
    onUpdateSlotDuration(mins)

private fun bufferMinutesChanged(onUpdateBufferMinutes: (Int) -> Unit, buffer: Int) =
    onUpdateBufferMinutes(buffer)

private fun timeZoneChanged(onUpdateTimeZone: (String) -> Unit, tz: String) =
    onUpdateTimeZone(tz)
