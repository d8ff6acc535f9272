/*
 * Shows a full-width booking dialog that collects a client name and phone number, a day from a
 * month calendar, and one of the open time slots the caller supplies. Picking a day clears any
 * chosen slot and passes that day as an ISO date string to onPickDate, so the caller can fetch
 * openings for it. The caller sends the results back through openSlots, openSlotsDate,
 * openSlotsLoading and openSlotsClosed, and these choose which of five states the slot area shows.
 * Submitting sends the name, the phone, the chosen pair's first element and a display string to
 * onAddAppointment. ApptMonthCalendar keeps its own displayed month and reports only the day taps.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAlarm
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.*

@Composable
fun AddAppointmentDialog(
    onAddAppointment: (String, String, String, String) -> Unit,
    onDismiss: () -> Unit,
    openSlots: List<Pair<String, String>> = emptyList(),
    openSlotsDate: String = "",
    openSlotsLoading: Boolean = false,
    openSlotsClosed: Boolean = false,
    onPickDate: (String) -> Unit = {}
) {
    // All form state is held by remember in this composable, so it is discarded whenever the
    // dialog leaves the composition, and reopening the dialog starts from empty fields.
    var clientName by remember { mutableStateOf("") }
    var clientPhone by remember { mutableStateOf("") }
    // Stays null until the user taps a day, and the null case selects the "pick a day" branch of
    // the slot area below.
    var selectedDate by remember { mutableStateOf<java.time.LocalDate?>(null) }
    // Holds the first element of the tapped slot pair, or an empty string when no slot is chosen.
    // The submit button stays disabled while it is blank.
    var selectedSlotIso by remember { mutableStateOf("") }
    // This is the human-readable summary built when a chip is tapped, such as "Tue, Mar 4 · 9:00
    // AM" for a label of "9:00 AM". It is sent as the fourth argument of onAddAppointment.
    var dateTime by remember { mutableStateOf("") }

    // Turning off the platform default width lets the card's fillMaxWidth(0.94f) decide the dialog
    // width instead of the narrower platform size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The card height is capped at 88% of the screen height in dp, so an 800dp screen gives at
        // most 704dp. Any content taller than that scrolls inside the column below.
        val screenHeight = LocalConfiguration.current.screenHeightDp
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = (screenHeight * 0.88f).dp)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("add_appointment_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
        ) {
            // Vertical scrolling goes inside the height-capped card, so a long slot grid can be
            // scrolled to reach the submit button instead of being clipped.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The header row puts the icon and titles on the left and the close button on the
                // right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(CyanGlow.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.AddAlarm,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = CyanAccent
                            )
                        }
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Schedule New Appointment",
                                color = TextPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "Books on your live line, like a call would",
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The close button calls the same onDismiss as a back press or a tap outside
                    // the dialog.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = TextSecondary
                        )
                    }
                }

                HorizontalDivider(color = ObsidianCardBorder)

                // The name is stored exactly as typed, and the only check on it is the blank check
                // in canSubmit.
                OutlinedTextField(
                    value = clientName,
                    onValueChange = { clientName = it },
                    label = { Text("Client Name") },
                    placeholder = { Text("e.g. Jordan Example") },
                    leadingIcon = { Icon(Icons.Default.Person, null, tint = CyanAccent) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("input_apt_client_name"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                // The phone is not checked for format here. Only blankness gates submission, and
                // the text reaches onAddAppointment untrimmed.
                OutlinedTextField(
                    value = clientPhone,
                    onValueChange = { clientPhone = it },
                    label = { Text("Client's Phone Number") },
                    placeholder = { Text("+15551234567") },
                    leadingIcon = { Icon(Icons.Default.Phone, null, tint = CyanAccent) },
                    supportingText = {
                        Text(
                            "We'll text them to confirm, from your own phone number",
                            color = TextMuted,
                            fontSize = 10.sp
                        )
                    },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("input_apt_client_phone"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                // --- Calendar + live availability picker ---
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "SELECT APPOINTMENT SLOT",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp
                    )

                    // A tapped day clears both slot fields before calling onPickDate. Without
                    // this, a slot chosen for an earlier day could be submitted under the new day.
                    // The caller receives LocalDate.toString(), which is in the yyyy-MM-dd form.
                    ApptMonthCalendar(
                        selectedDate = selectedDate,
                        accent = CyanAccent,
                        onDayPicked = { day ->
                            selectedDate = day
                            selectedSlotIso = ""
                            dateTime = ""
                            onPickDate(day.toString())
                        }
                    )

                    // Live slot availability for the picked day
                    val picked = selectedDate
                    // The branch order sets priority: no day, then loading or stale data, then
                    // closed, then empty, then the chip grid. Copying selectedDate into the local
                    // picked lets the later branches treat it as non-null.
                    when {
                        picked == null -> {
                            Text(
                                text = "Pick a day to see real openings from your line.",
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                        // The spinner also shows when openSlotsDate names a day other than picked,
                        // so slots left over from the previously picked day are never shown as
                        // chips. An empty openSlotsDate is not treated as a mismatch, so the when
                        // falls through to the later branches.
                        openSlotsLoading || (openSlotsDate.isNotEmpty() && openSlotsDate != picked.toString()) -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = CyanAccent,
                                    strokeWidth = 2.dp
                                )
                                Text(
                                    text = "Checking your line's openings…",
                                    color = TextSecondary,
                                    fontSize = 11.sp
                                )
                            }
                        }
                        // Closed is tested before emptiness, so a closed day reads "Closed that
                        // day" rather than "Fully booked", even if openSlots is also empty.
                        openSlotsClosed -> {
                            Text(
                                text = "Closed that day",
                                color = TextMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // This branch is reached only for a picked day that is not loading, not
                        // stale and not closed, but has no slots.
                        openSlots.isEmpty() -> {
                            Text(
                                text = "Fully booked — every time that day is taken. Try another day.",
                                color = AmberGold,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        else -> {
                            // The header formats the picked day with "EEE, MMM d", which is the
                            // same pattern used for dateTime, so the header and the submitted
                            // summary match.
                            Text(
                                text = "OPEN TIMES · ${picked.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d"))}",
                                color = TextSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.6.sp
                            )
                            // Slots are laid out three per row, so seven slots give rows of 3, 3
                            // and 1.
                            openSlots.chunked(3).forEach { rowSlots ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Each pair is destructured as (iso, label). The first element
                                    // is what gets stored and submitted, and the second is only
                                    // the visible text. Selection is found by comparing iso
                                    // values, so two pairs with the same first element would both
                                    // appear selected.
                                    rowSlots.forEach { (iso, label) ->
                                        val selected = selectedSlotIso == iso
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(
                                                    if (selected) CyanGlow.copy(alpha = 0.25f)
                                                    else ObsidianCard
                                                )
                                                .border(
                                                    1.dp,
                                                    if (selected) CyanAccent else ObsidianCardBorder,
                                                    RoundedCornerShape(8.dp)
                                                )
                                                .clickable {
                                                    // Tapping a chip records its iso value and rebuilds
                                                    // dateTime from picked and the label. No network
                                                    // call happens until submit.
                                                    selectedSlotIso = iso
                                                    dateTime = "${picked.format(
                                                        java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d")
                                                    )} · $label"
                                                }
                                                .padding(vertical = 8.dp)
                                                .testTag("slot_chip_${slotChipTag(label)}"),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = label,
                                                color = if (selected) CyanAccent else TextPrimary,
                                                fontSize = 11.sp,
                                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                    // The last row is padded with weighted spacers so each chip
                                    // keeps a third of the width. A single leftover slot gets two
                                    // spacers.
                                    repeat(3 - rowSlots.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
                }

                Text(
                    text = "The slot is held on your line, pushed to your connected Google Calendar, and confirmed to your customer by text from your own number.",
                    color = TextMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp
                )

                // Submission needs a chosen slot plus a non-blank name and phone, and
                // whitespace-only input counts as blank. Picking a new day clears selectedSlotIso,
                // which disables the button again.
                val canSubmit = selectedSlotIso.isNotBlank() &&
                    clientName.isNotBlank() && clientPhone.isNotBlank()
                // The click hands the raw state values to onAddAppointment and does not call
                // onDismiss. Closing the dialog after booking is left to the caller.
                Button(
                    onClick = { onAddAppointment(clientName, clientPhone, selectedSlotIso, dateTime) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .testTag("submit_add_appointment_btn"),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanAccent,
                        contentColor = Color.Black
                    )
                ) {
                    Text(
                        text = "Book Appointment",
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 13.sp,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}

// Turns a slot label into a test-tag-safe token
internal fun slotChipTag(label: String): String =
    label.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')

/**
 * ApptMonthCalendar draws a Monday-first month grid. Days before today cannot be tapped, and
 * paging never goes before the current month. The selected day comes in from the caller, while the
 * month being viewed is kept internally.
 */
@Composable
internal fun ApptMonthCalendar(
    selectedDate: java.time.LocalDate?,
    accent: Color,
    onDayPicked: (java.time.LocalDate) -> Unit
) {
    // The displayed month starts at the current month and does not follow selectedDate, so the
    // grid can show a month that does not contain the selected day.
    var displayedMonth by remember { mutableStateOf(java.time.YearMonth.now()) }
    // Today is read on every recomposition, and it sets the past, today and clickable states of
    // the cells below.
    val today = java.time.LocalDate.now()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ObsidianCard)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Month navigation
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Going back is enabled only while the displayed month is after the current month,
                // so the earliest month reachable is this one. Going forward has no limit.
                val canGoBack = displayedMonth.isAfter(java.time.YearMonth.now())
                IconButton(
                    onClick = { displayedMonth = displayedMonth.minusMonths(1) },
                    modifier = Modifier.size(32.dp),
                    enabled = canGoBack
                ) {
                    Icon(
                        Icons.Default.ChevronLeft, contentDescription = "Previous month",
                        tint = if (canGoBack) TextSecondary else TextMuted
                    )
                }
                // The month title uses the "MMMM yyyy" pattern with the default locale.
                Text(
                    text = displayedMonth.format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy")),
                    color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                IconButton(
                    onClick = { displayedMonth = displayedMonth.plusMonths(1) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Default.ChevronRight, contentDescription = "Next month", tint = TextSecondary)
                }
            }

            // Weekday header
            Row(modifier = Modifier.fillMaxWidth()) {
                // These fixed labels must stay in Monday-to-Sunday order to line up with
                // startOffset, which counts from Monday.
                listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su").forEach { d ->
                    Text(
                        text = d,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        color = TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold
                    )
                }
            }

            // Day grid (Monday-first weeks)
            val first = displayedMonth.atDay(1)
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives the
            // number of leading blank cells. A month that starts on a Wednesday has value 3 and so
            // gets two blanks.
            val startOffset = (first.dayOfWeek.value - 1) // Mon=0 .. Sun=6
            // The month length accounts for leap years through YearMonth, so February has either
            // 28 or 29 cells.
            val daysInMonth = displayedMonth.lengthOfMonth()
            // Null entries mark the blank cells before day 1, and each non-null entry is one real
            // date of the displayed month.
            val cells = ArrayList<java.time.LocalDate?>()
            repeat(startOffset) { cells.add(null) }
            for (d in 1..daysInMonth) cells.add(displayedMonth.atDay(d))

            // The cells are split into weeks of seven, and only the last week can be short. Two
            // blanks plus 31 days gives 33 cells, which is four full weeks and a final week of
            // five.
            cells.chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    week.forEach { day ->
                        if (day == null) {
                            // Blank cells take the same weight and square aspect ratio as day
                            // cells, so the columns stay aligned under the weekday header.
                            Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                        } else {
                            // Only days strictly before today count as past, so today itself can
                            // still be picked.
                            val isPast = day.isBefore(today)
                            val isToday = day == today
                            val isSelected = day == selectedDate
                            // Each day cell is a square circle-clipped box with a test tag built
                            // from the ISO date, such as month_cal_day_ followed by yyyy-MM-dd.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(2.dp)
                                    .clip(CircleShape)
                                    .background(
                                        when {
                                            // Only the selected day gets a filled background, and
                                            // every other day, including today, stays transparent.
                                            isSelected -> accent
                                            else -> Color.Transparent
                                        }
                                    )
                                    .then(
                                        if (isToday && !isSelected)
                                            Modifier.border(1.dp, accent, CircleShape)
                                        else Modifier
                                    )
                                    .then(
                                        if (!isPast) Modifier.clickable { onDayPicked(day) }
                                        else Modifier
                                    )
                                    .testTag("month_cal_day_$day"),
                                contentAlignment = Alignment.Center
                            ) {
                                // The text colour follows a fixed priority. Selected gives black
                                // on the accent fill, past gives muted, and today gives the accent
                                // colour, matching its ring border. A selected day never shows the
                                // ring.
                                Text(
                                    text = day.dayOfMonth.toString(),
                                    color = when {
                                        isSelected -> Color.Black
                                        isPast -> TextMuted
                                        isToday -> accent
                                        else -> TextPrimary
                                    },
                                    fontSize = 12.sp,
                                    fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                    // The short final week is padded with the same square spacers, so a five-cell
                    // week gets two spacers and its days keep their column positions.
                    repeat(7 - week.size) { Spacer(modifier = Modifier.weight(1f).aspectRatio(1f)) }
                }
            }
        }
    }
}
