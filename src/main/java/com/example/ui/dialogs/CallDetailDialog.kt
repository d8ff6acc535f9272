package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.CallRecord
import com.example.model.formatCallDuration
import com.example.ui.screens.CategoryBadge
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * One call in full: summary, details, transcript, and the follow-up actions (mark handled, text the
 * caller, send to the CRM webhook, schedule a call-back). Every action goes to the caller's lambdas.
 */
@Composable
fun CallDetailDialog(
    call: CallRecord,
    onClose: () -> Unit,
    onMarkHandled: () -> Unit,
    onSendSms: (String) -> Unit,
    onSyncCrm: () -> Unit,
    onScheduleApt: () -> Unit,
    businessName: String
) {
    // The text starts as a short follow-up from the business; it resets when another call opens.
    var smsText by remember(call.id) {
        mutableStateOf("Hi ${call.callerName.substringBefore(' ')}, this is $businessName following up on your call. ")
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.92f)
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("call_detail_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Header: caller, number, time and category, with the close button
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(call.callerName, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "${call.phoneNumber} · ${call.timestamp} · ${formatCallDuration(call.durationSeconds)}",
                                color = TextSecondary,
                                fontSize = 12.sp
                            )
                            CategoryBadge(category = call.category)
                        }
                        IconButton(onClick = onClose, modifier = Modifier.testTag("close_call_detail_btn")) {
                            Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary)
                        }
                    }
                }

                // Summary and whatever the receptionist learned
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(call.summary, color = TextPrimary, fontSize = 14.sp, lineHeight = 19.sp)
                        call.bookedTime?.let { Text("Booked: $it", color = TextSecondary, fontSize = 12.sp) }
                        call.serviceInterest?.let { Text("Interested in: $it", color = TextSecondary, fontSize = 12.sp) }
                        call.leadEmail?.let { Text("Email: $it", color = TextSecondary, fontSize = 12.sp) }
                    }
                }

                // Transcript
                item {
                    Text("TRANSCRIPT", color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
                if (call.transcript.isEmpty()) {
                    item { Text("No transcript for this call.", color = TextMuted, fontSize = 13.sp) }
                }
                items(call.transcript.size) { index ->
                    val line = call.transcript[index]
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(ObsidianSurface)
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("transcript_line_$index")
                    ) {
                        Text("${line.sender} · ${line.timestamp}", color = CyanAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(line.message, color = TextPrimary, fontSize = 13.sp)
                    }
                }

                // Mark handled / unhandled
                item {
                    OutlinedButton(
                        onClick = onMarkHandled,
                        modifier = Modifier.fillMaxWidth().testTag("detail_mark_handled_btn"),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, if (call.isHandled) EmeraldGreen else ObsidianCardBorder)
                    ) {
                        Icon(
                            if (call.isHandled) Icons.Default.CheckCircle else Icons.Default.CheckCircleOutline,
                            contentDescription = null,
                            tint = if (call.isHandled) EmeraldGreen else TextSecondary,
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            if (call.isHandled) "  Handled — mark unhandled" else "  Mark handled",
                            color = TextPrimary,
                            fontSize = 14.sp
                        )
                    }
                }

                // Text the caller from the receptionist's line
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("TEXT THE CALLER", color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        OutlinedTextField(
                            value = smsText,
                            onValueChange = { smsText = it },
                            modifier = Modifier.fillMaxWidth().testTag("detail_sms_input"),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = TextPrimary,
                                unfocusedTextColor = TextPrimary,
                                focusedContainerColor = InputBackground,
                                unfocusedContainerColor = InputBackground,
                                focusedBorderColor = CyanAccent,
                                unfocusedBorderColor = ObsidianCardBorder
                            )
                        )
                        Button(
                            onClick = { onSendSms(smsText.trim()) },
                            enabled = smsText.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().testTag("detail_send_sms_btn"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = CyanGlow)
                        ) {
                            Icon(Icons.Default.Sms, contentDescription = null, modifier = Modifier.size(16.dp))
                            Text("  Send text to ${call.phoneNumber}", fontSize = 14.sp)
                        }
                    }
                }

                // CRM webhook and follow-up call-back
                item {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(
                            onClick = onSyncCrm,
                            modifier = Modifier.weight(1f).testTag("detail_sync_crm_btn"),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.Sync, contentDescription = null, tint = CyanAccent, modifier = Modifier.size(16.dp))
                            Text("  Sync to CRM", color = TextPrimary, fontSize = 13.sp)
                        }
                        OutlinedButton(
                            onClick = onScheduleApt,
                            modifier = Modifier.weight(1f).testTag("detail_follow_up_btn"),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.Default.Event, contentDescription = null, tint = CyanAccent, modifier = Modifier.size(16.dp))
                            Text("  Follow up", color = TextPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
