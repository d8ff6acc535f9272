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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.example.ui.theme.amberGold
import com.example.ui.theme.cyanAccent
import com.example.ui.theme.cyanGlow
import com.example.ui.theme.obsidianCard
import com.example.ui.theme.obsidianCardBorder
import com.example.ui.theme.sapphireAura
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import androidx.compose.material.icons.filled.CloudSync
import com.example.ui.theme.emeraldGreen
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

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
        val firstHalfHour = 12 // 6 AM (12 half hours)
        val lastHalfHour = 44   // 10 PM (44 half hours)
        // The range is inclusive, so 12..44 yields 33 entries, from 6:00 AM through 10:00 PM.
        for (i in firstHalfHour..lastHalfHour) {
            // Each step is 30 minutes. For example, i = 25 gives 750 minutes, which is hour24 12
            // and minute 30, shown as "12:30 PM".
            val hour24 = (i * 30) / 60
            val minute = (i * 30) % 60
            val amPm = if (hour24 < 12) "AM" else "PM"
            // Only hours above 12 are reduced, so noon stays "12" and is marked PM.
            val hour12 = if (hour24 == 0) 12 else if (hour24 > 12) hour24 - 12 else hour24
            list.add(String.format("%d:%02d %s", hour12, minute, amPm))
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
        ) { CalendarSyncDialogBody(calendarConnected, onDismiss, calendarStatus, allDays, config, onToggleDay, onApplyPreset, timeOptions, onSetDayHours, onUpdateSlotDuration, onUpdateBufferMinutes, timeZones, onUpdateTimeZone) }
    }
}

@Composable
fun ColumnScope.CalendarSyncDialogBody(
    calendarConnected: Boolean,
    onDismiss: () -> Unit,
    calendarStatus: String,
    allDays: List<String>,
    config: AvailabilityConfig,
    onToggleDay: (day: String) -> Unit,
    onApplyPreset: (start: String, end: String) -> Unit,
    timeOptions: List<String>,
    onSetDayHours: (day: String, start: String, end: String) -> Unit,
    onUpdateSlotDuration: (minutes: Int) -> Unit,
    onUpdateBufferMinutes: (minutes: Int) -> Unit,
    timeZones: List<String>,
    onUpdateTimeZone: (zone: String) -> Unit
) {
    // Padding sits before verticalScroll, so the 20 dp frame stays put while the content scrolls
    // inside it. That matters when the rows are taller than the dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the title block only the width the close icon leaves over. The
            // one-line title then ellipsizes instead of pushing the icon off the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(cyanGlow.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon has a null description because it is decorative; the title next to
                    // it carries the meaning.
                    Icon(
                        Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        tint = cyanAccent,
                        modifier = Modifier.size(20.dp)
                    )
                }
                Column {
                    Text("Calendar & Availability", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("Your receptionist will only schedule within these open slots", color = textMuted, fontSize = 11.sp)
                }
            }
            // Both the close icon and the Save button call onDismiss. Each edit is passed out
            // through its own callback at the moment of the tap, not gathered here.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = textSecondary)
            }
        }

        HorizontalDivider(color = obsidianCardBorder)

        // --- GOOGLE CALENDAR CHANNEL ROW ---
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, cyanAccent.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = obsidianCard)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
                        Text("📅", fontSize = 18.sp)
                        Column {
                            Text("Secondary Channel: Google Calendar", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = textPrimary)
                            Text(if (calendarConnected) "Connected ✓ Events synced automatically" else "Disconnected", fontSize = 11.sp, color = if (calendarConnected) cyanAccent else textMuted)
                        }
                    }
                }
                // An empty status string hides this line entirely, so no blank padded gap is left.
                if (calendarStatus.isNotEmpty()) {
                    Text(calendarStatus, fontSize = 10.sp, color = textMuted, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }

        // --- WORKING DAYS ---
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("WORKING DAYS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = sapphireAura, letterSpacing = 0.8.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The order of allDays sets the order of both the chip row and the hours rows.
                // Each chip gets an equal weight, so seven days take about a seventh of the width
                // each. A day is matched to workingDays and dayHours by exact string, so the
                // spelling must agree everywhere.
                allDays.forEach { day ->
                    val isActive = config.workingDays.contains(day)
                    // The 2 dp padding comes before clip and clickable, so the gap between chips
                    // is not tappable. clip comes before background and clickable, so the fill and
                    // the touch feedback stay rounded.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 2.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isActive) cyanAccent else obsidianCard)
                            .border(1.dp, if (isActive) cyanAccent else obsidianCardBorder, RoundedCornerShape(8.dp))
                            .clickable { onToggleDay(day) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            day,
                            fontSize = 11.sp,
                            color = if (isActive) Color.Black else textSecondary,
                            fontWeight = if (isActive) FontWeight.Black else FontWeight.Normal
                        )
                    }
                }
            }
        }

        // --- DAILY BOOKING HOURS ---
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("DAILY BOOKING HOURS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = sapphireAura, letterSpacing = 0.8.sp)
                // This always shows the global window, even when some days have hours of their
                // own.
                Text("${config.startTime} – ${config.endTime}", fontSize = 11.sp, color = cyanAccent, fontWeight = FontWeight.Bold)
            }

            // The start and end strings must match the exact format stored in config.startTime and
            // config.endTime, or no preset ever shows as selected. Two presets share "8:00 AM", so
            // selection compares both ends. The labels are only for display.
            val presets = listOf(
                Triple("8:00 AM", "6:00 PM", "8 AM – 6 PM (Default)"),
                Triple("9:00 AM", "5:00 PM", "9 AM – 5 PM (Standard)"),
                Triple("7:30 AM", "7:30 PM", "7:30 AM – 7:30 PM (Extended)"),
                Triple("8:00 AM", "8:00 PM", "8 AM – 8 PM (Contractor)")
            )

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                presets.forEach { (start, end, label) ->
                    // A preset only counts as selected while no day has hours of its own.
                    val isSelected = config.dayHours.isEmpty() && config.startTime == start && config.endTime == end
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isSelected) cyanGlow.copy(alpha = 0.2f) else obsidianCard)
                            .border(1.dp, if (isSelected) cyanAccent else obsidianCardBorder, RoundedCornerShape(8.dp))
                            .clickable { onApplyPreset(start, end) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(label, fontSize = 12.sp, color = if (isSelected) cyanAccent else textPrimary, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
                            // If the global window matches none of the four pairs, no preset is
                            // highlighted.
                            if (isSelected) Icon(Icons.Filled.CheckCircle, contentDescription = "Active", tint = cyanAccent, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }

        // --- EACH DAY'S OWN HOURS ---
        // A day without its own entry shows the global window.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column {
                Text("EACH DAY'S OWN HOURS", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = sapphireAura, letterSpacing = 0.8.sp)
                Text("Tap a time to change just that day", fontSize = 10.sp, color = textMuted)
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                allDays.forEach { day ->
                    val isWorking = day in config.workingDays
                    // custom is true whenever the day has an entry, even one equal to the global
                    // window.
                    val custom = day in config.dayHours
                    // A day without its own entry falls back to the global pair. Example: with no
                    // entry and a global window of 9:00 AM–5:00 PM, the row shows 9:00 AM and 5:00
                    // PM.
                    val (start, end) = config.dayHours[day] ?: (config.startTime to config.endTime)
                    // The tag embeds the day string, so each row gets a distinct tag only while
                    // allDays has no duplicates.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("day_hours_row_$day"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The fixed 44 dp label width keeps the two choosers lined up from row to
                        // row.
                        Text(
                            day,
                            color = if (isWorking) textPrimary else textMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(44.dp)
                        )
                        // A day not in workingDays shows "Closed" even if dayHours holds an entry
                        // for it. That entry stays in config and shows again once the day is
                        // turned back on.
                        if (isWorking) {
                            // Each chooser sends both ends of the day. The untouched end is the
                            // one shown now, which for a day without its own entry is the global
                            // one. Example: with a global window of 8:00 AM–6:00 PM, changing only
                            // the start to 9:00 AM sends (day, 9:00 AM, 6:00 PM).
                            DayTimeChooser(
                                start,
                                custom,
                                timeOptions,
                                { onSetDayHours(day, it, end) },
                                Modifier.weight(1f)
                            )
                            Text("–", color = textMuted, fontSize = 11.sp)
                            DayTimeChooser(
                                end,
                                custom,
                                timeOptions,
                                { onSetDayHours(day, start, it) },
                                Modifier.weight(1f)
                            )
                        } else {
                            Text(
                                "Closed",
                                color = textMuted.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }

        // --- SLOT DURATION + BUFFER ---
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("SLOT DURATION", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = sapphireAura)
                // The durations are a fixed list. A stored value outside it, such as 20, leaves no
                // button highlighted.
                listOf(15, 30, 45, 60).forEach { dur ->
                    val sel = config.slotDurationMinutes == dur
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (sel) cyanAccent.copy(alpha = 0.25f) else obsidianCard)
                            .border(1.dp, if (sel) cyanAccent else obsidianCardBorder, RoundedCornerShape(6.dp))
                            .clickable { onUpdateSlotDuration(dur) }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("$dur min", fontSize = 11.sp, color = if (sel) cyanAccent else textSecondary, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("BUFFER BETWEEN", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = sapphireAura)
                // A buffer of 0 is shown as "No Buffer". As with durations, a stored value outside
                // the list highlights nothing.
                listOf(0, 10, 15, 30).forEach { buff ->
                    val sel = config.bufferMinutes == buff
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (sel) amberGold.copy(alpha = 0.25f) else obsidianCard)
                            .border(1.dp, if (sel) amberGold else obsidianCardBorder, RoundedCornerShape(6.dp))
                            .clickable { onUpdateBufferMinutes(buff) }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(if (buff == 0) "No Buffer" else "$buff min", fontSize = 11.sp, color = if (sel) amberGold else textSecondary, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }

        // --- TIME ZONE ---
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("TIME ZONE", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = sapphireAura, letterSpacing = 0.8.sp)
            // Zones are matched by exact string, so a config.timeZone missing from timeZones shows
            // no selection.
            timeZones.forEach { zone ->
                val sel = config.timeZone == zone
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (sel) sapphireAura.copy(alpha = 0.2f) else obsidianCard)
                        .border(1.dp, if (sel) sapphireAura else obsidianCardBorder, RoundedCornerShape(8.dp))
                        .clickable { onUpdateTimeZone(zone) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(zone, fontSize = 11.sp, color = if (sel) sapphireAura else textSecondary, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium)
                        if (sel) Icon(Icons.Filled.Check, contentDescription = "Active", tint = sapphireAura, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }

        // Info callout
        Text(
            "A slot taken on a call is confirmed there and then — no approval step" +
                if (calendarConnected) " — and the event appears on your Google Calendar."
                else ", and it is held here until you connect a calendar.",
            color = textMuted,
            fontSize = 10.sp,
            lineHeight = 14.sp
        )

        // Bottom action
        Button(
            onClick = onDismiss,
            colors = ButtonDefaults.buttonColors(containerColor = cyanAccent, contentColor = Color.Black),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .testTag("save_calendar_sync_dialog_btn"),
            shape = RoundedCornerShape(10.dp)
        ) { Text("Save") }

        // align refers to the inner Column's scope, which centres this line under the full-width
        // button.
        Text(
            "Saves to your live line — she only books inside these hours",
            color = textMuted,
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    }
}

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

// Compact time field that opens a dropdown of the given options; an override is highlighted.
@Composable
private fun DayTimeChooser(
    time: String,
    isOverride: Boolean,
    options: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Menu visibility is local to each chooser; picking an option or dismissing the menu closes
    // it.
    var showMenu by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // An override switches border, text colour and weight together, so all three follow
        // isOverride.
        val borderColor = if (isOverride) CyanAccent else ObsidianCardBorder
        val textColor = if (isOverride) CyanAccent else TextSecondary
        val fontWeight = if (isOverride) FontWeight.Bold else FontWeight.Normal

        // Clipping comes before background and clickable so the fill and the press ripple follow
        // the rounded corners, and the whole field opens the menu.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(ObsidianCard)
                .border(1.dp, borderColor, RoundedCornerShape(6.dp))
                .clickable { showMenu = true }
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Kept to one line with an ellipsis so a long time string cannot make the field
            // taller.
            Text(
                text = time,
                color = textColor,
                fontSize = 11.sp,
                fontWeight = fontWeight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The menu is capped at 260.dp, so a long option list scrolls inside it. Highlighting uses
        // exact string equality, so a time missing from options highlights no item.
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false },
            modifier = Modifier.heightIn(max = 260.dp).background(ObsidianCard)
        ) {
            // One item per option; the currently selected time is highlighted
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = opt,
                            color = if (opt == time) CyanAccent else TextPrimary,
                            fontSize = 11.sp,
                            fontWeight = if (opt == time) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        showMenu = false
                        onPick(opt)
                    }
                )
            }
        }
    }
}
