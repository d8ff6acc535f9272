package com.example.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.AvailabilityConfig
import com.example.ui.theme.obsidianBorderGlow
import com.example.ui.theme.obsidianSurface

@Composable
fun CalendarSyncDialog(
    config: AvailabilityConfig,
    calendarConnected: Boolean,
    calendarStatus: String,
    onToggleDay: (String) -> Unit,
    onApplyPreset: (String, String) -> Unit,
    onSetDayHours: (String, String, String) -> Unit,
    onUpdateSlotDuration: (Int) -> Unit,
    onUpdateBufferMinutes: (Int) -> Unit,
    onUpdateTimeZone: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Generate full list of days and time slots
    val allDays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    val timeZones = listOf(
        "Eastern Time (ET - US & Canada)",
        "Atlantic Time (AST - Halifax)",
        "Central Time (CT - US & Canada)",
        "Pacific Time (PT - US & Canada)",
        "UTC (Coordinated Universal Time)"
    )
    
    // With no keys, the list is built once and kept across recompositions.
    val timeOptions = remember {
        val list = mutableListOf<String>()
        // Generate standard times from 6:00 AM to 10:00 PM in half-hour increments
        val hoursStart = 12 // 6 AM (12 half hours)
        val hoursEnd = 44   // 10 PM (44 half hours)
        // The range is inclusive, so 12..44 yields 33 entries, from 6:00 AM through 10:00 PM.
        for (i in hoursStart..hoursEnd) {
            // Each step is 30 minutes. For example, i = 25 gives 750 minutes, which is hour24 12
            // and minute 30, shown as "12:30 PM".
            val hour24 = (i * 30) / 60
            val minute = (i * 30) % 60
            val amPm = if (hour24 < 12) "AM" else "PM"
            // Only hours above 12 are reduced, so noon stays "12" and is marked PM.
            val hour12 = if (hour24 == 0) 12 else if (hour24 > 12) hour24 - 12 else hour24
            val timeStr = String.format("%d:%02d %s", hour12, minute, amPm)
            list.add(timeStr)
        }
        list
    }

    // Turning off the platform default width lets the card's 94% screen-width modifier take
    // effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.90f)
                .border(1.dp, obsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("calendar_sync_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = obsidianSurface)
        ) { CalendarSyncDialogCardContent(calendarConnected, onDismiss, calendarStatus, allDays, config, onToggleDay, onApplyPreset, timeOptions, onSetDayHours, onUpdateSlotDuration, onUpdateBufferMinutes, timeZones, onUpdateTimeZone, this) }
    }
}
