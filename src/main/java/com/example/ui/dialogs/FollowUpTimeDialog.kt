package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.CallRecord
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import java.time.LocalDate
import java.time.ZoneId

/**
 * Picks a day (today or tomorrow) and a time for calling the caller back; confirming passes the
 * start as epoch millis in the phone's time zone. The event goes to Google Calendar, so without a
 * connected calendar the dialog says so and can't confirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUpTimeDialog(
    call: CallRecord,
    calendarConnected: Boolean,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Tomorrow at 10:00 unless changed.
    var daysAhead by remember { mutableIntStateOf(1) }
    val time = rememberTimePickerState(initialHour = 10, initialMinute = 0)

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = ObsidianCard,
        modifier = Modifier.testTag("follow_up_dialog"),
        title = { Text("Call back ${call.callerName}", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(call.phoneNumber, color = TextSecondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Today", "Tomorrow").forEachIndexed { days, label ->
                        FilterChip(
                            selected = daysAhead == days,
                            onClick = { daysAhead = days },
                            label = { Text(label) },
                            modifier = Modifier.testTag("follow_up_day_$days")
                        )
                    }
                }
                TimePicker(state = time)
                if (!calendarConnected) {
                    Text(
                        "Connect Google Calendar in Setup to add follow-ups to it.",
                        color = TextMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("follow_up_no_calendar")
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val start = LocalDate.now().plusDays(daysAhead.toLong()).atTime(time.hour, time.minute)
                    onConfirm(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                },
                enabled = calendarConnected,
                colors = ButtonDefaults.buttonColors(containerColor = CyanGlow),
                modifier = Modifier.testTag("follow_up_confirm_btn")
            ) { Text("Add to calendar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("follow_up_cancel_btn")) { Text("Cancel") }
        }
    )
}
