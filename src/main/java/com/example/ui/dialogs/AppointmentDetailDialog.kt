/*
 * Shows one appointment in a wide dialog and turns each tap into a caller callback; it changes no
 * appointment data itself. It keeps just two pieces of state: whether the move panel is open and
 * which day is picked. Picking a day calls onFetchSlots with that day's ISO date. The caller
 * answers through openSlots, openSlotsDate, openSlotsLoading and openSlotsClosed, and slots show
 * only once openSlotsDate matches the picked day. Choosing a slot closes the panel and calls
 * onReschedule with the slot's start and a display text.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.AppointmentItem
import com.example.model.AppointmentStatus
import com.example.ui.theme.*

/**
 * One appointment: its details and status, confirm, cancel, a reminder text, and a move to another
 * open slot (pick a day, then one of its open times).
 */
@Composable
fun AppointmentDetailDialog(
    appointment: AppointmentItem,
    onReschedule: (String, String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onSendSms: () -> Unit,
    onClose: () -> Unit,
    openInReschedule: Boolean,
    openSlots: List<Pair<String, String>>,
    openSlotsDate: String,
    openSlotsLoading: Boolean,
    openSlotsClosed: Boolean,
    onFetchSlots: (String) -> Unit
) {
    // remember has no key, so openInReschedule only sets the first value. Later changes to that
    // argument are ignored while the dialog stays composed.
    var rescheduling by remember { mutableStateOf(openInReschedule) }
    // Null until the user taps a day, so no slots are requested when the panel first opens.
    var selectedDate by remember { mutableStateOf<java.time.LocalDate?>(null) }
    // A cancelled appointment disables cancel and reschedule and hides the move panel.
    val cancelled = appointment.status == AppointmentStatus.CANCELLED
    val statusColor = appointmentStatusColor(appointment.status)

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The card is capped at 88% of the screen height in dp, and the inner column scrolls, so
        // long slot lists stay inside the dialog.
        val screenHeight = LocalConfiguration.current.screenHeightDp
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = (screenHeight * 0.88f).dp)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("appointment_detail_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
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
                        Icon(Icons.Default.Event, null, modifier = Modifier.size(20.dp), tint = CyanAccent)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(appointment.clientName, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(appointment.serviceRequested, color = TextMuted, fontSize = 11.sp)
                    }
                    IconButton(onClick = onClose, modifier = Modifier.testTag("appointment_detail_close")) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary)
                    }
                }

                HorizontalDivider(color = ObsidianCardBorder)

                // The badge tint reuses appointmentStatusColor at 15% alpha behind text in the
                // full colour.
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp)).background(statusColor.copy(alpha = 0.15f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        appointment.status.label,
                        color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("appointment_status")
                    )
                }
                DetailLine("When", appointment.dateTimeString)
                DetailLine("Length", "${appointment.durationMinutes} min")
                DetailLine("Phone", appointment.clientPhone)
                // Email and confirmation are omitted when blank. When, Length, Phone and Booked by
                // always show, even if empty.
                if (appointment.clientEmail.isNotBlank()) DetailLine("Email", appointment.clientEmail)
                if (appointment.confirmationCode.isNotBlank()) DetailLine("Confirmation", appointment.confirmationCode)
                DetailLine("Booked by", appointment.bookedBy)

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Confirm is disabled only when the status is already CONFIRMED, so a
                    // cancelled or rescheduled appointment can still be confirmed.
                    Button(
                        onClick = onConfirm,
                        enabled = appointment.status != AppointmentStatus.CONFIRMED,
                        modifier = Modifier.weight(1f).testTag("appointment_confirm_btn"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = Color.Black)
                    ) { Text("Confirm", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    OutlinedButton(
                        onClick = onCancel,
                        enabled = !cancelled,
                        modifier = Modifier.weight(1f).testTag("appointment_cancel_btn"),
                        shape = RoundedCornerShape(10.dp)
                    ) { Text("Cancel it", fontSize = 13.sp, color = if (cancelled) TextMuted else RoseBadge) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The reminder button is always enabled, whatever the status.
                    OutlinedButton(
                        onClick = onSendSms,
                        modifier = Modifier.weight(1f).testTag("appointment_sms_btn"),
                        shape = RoundedCornerShape(10.dp)
                    ) { Text("Text a reminder", fontSize = 13.sp, color = TextPrimary) }
                    // Tapping toggles the panel. The picked day is kept, so reopening shows the
                    // same day's answer.
                    OutlinedButton(
                        onClick = { rescheduling = !rescheduling },
                        enabled = !cancelled,
                        modifier = Modifier.weight(1f).testTag("appointment_reschedule_btn"),
                        shape = RoundedCornerShape(10.dp)
                    ) { Text("Reschedule", fontSize = 13.sp, color = if (cancelled) TextMuted else TextPrimary) }
                }

                // The panel also depends on cancelled, so a cancellation closes it even while
                // rescheduling is still true.
                if (rescheduling && !cancelled) {
                    Text(
                        text = "MOVE TO AN OPEN SLOT",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp
                    )
                    // Every pick, including the same day again, stores the day and requests its
                    // slots anew.
                    ApptMonthCalendar(
                        selectedDate = selectedDate,
                        accent = CyanAccent,
                        onDayPicked = { day ->
                            selectedDate = day
                            onFetchSlots(day.toString())
                        }
                    )
                    // The local val lets the branches and the click lambda use picked as non-null
                    // after the null check.
                    val picked = selectedDate
                    // Same order as the add dialog: a pending or other day's answer shows as loading.
                    when {
                        picked == null ->
                            Text("Pick a day to see its open times.", color = TextMuted, fontSize = 11.sp)
                        // A stale answer counts as loading. If the user picks a second day while
                        // the first day's slots are still passed in, openSlotsDate still names the
                        // first day, so the spinner shows until the new answer arrives.
                        openSlotsLoading || openSlotsDate != picked.toString() ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = CyanAccent, strokeWidth = 2.dp)
                                Text("Checking your line's openings…", color = TextSecondary, fontSize = 11.sp)
                            }
                        // Closed is checked before empty, so a closed day never reads as fully
                        // booked.
                        openSlotsClosed ->
                            Text("Closed that day", color = TextMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Reached only for an open day whose answer has no slots.
                        openSlots.isEmpty() ->
                            Text(
                                "Fully booked — every time that day is taken. Try another day.",
                                color = AmberGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                            )
                        else -> openSlots.chunked(3).forEach { rowSlots ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Slots are laid out three per row, so seven slots make rows of 3,
                                // 3 and 1.
                                rowSlots.forEach { (iso, label) ->
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(ObsidianCard)
                                            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(8.dp))
                                            .clickable {
                                                // The panel is closed before the callback, so the
                                                // dialog no longer shows the slots once a move is
                                                // requested.
                                                rescheduling = false
                                                // The second argument joins the picked day,
                                                // formatted as a short weekday, month and day in the
                                                // default locale, to the slot's label with " · ".
                                                onReschedule(
                                                    iso,
                                                    "${picked.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d"))} · $label"
                                                )
                                            }
                                            .padding(vertical = 8.dp)
                                            .testTag("reschedule_slot_${slotChipTag(label)}"),
                                        contentAlignment = Alignment.Center
                                    ) { Text(label, color = TextPrimary, fontSize = 11.sp) }
                                }
                                // The last row is padded with weighted spacers, so a lone slot
                                // keeps a third of the width instead of stretching.
                                repeat(3 - rowSlots.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// The status badge's colour, in this dialog and on the home tab's cards.
internal fun appointmentStatusColor(status: AppointmentStatus): Color = when (status) {
    // The when covers every status without an else, so adding a status to the enum will not
    // compile until it gets a colour here.
    AppointmentStatus.CONFIRMED, AppointmentStatus.COMPLETED -> EmeraldGreen
    AppointmentStatus.RESCHEDULED -> AmberGold
    AppointmentStatus.CANCELLED -> RoseBadge
}

/**
 * The label column has a fixed 96 dp width, so all values start at the same x.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = TextMuted, fontSize = 12.sp, modifier = Modifier.width(96.dp))
        Text(value, color = TextPrimary, fontSize = 13.sp)
    }
}
