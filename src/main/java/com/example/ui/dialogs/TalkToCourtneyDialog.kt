/*
 * Renders the talk demo as a modal chat that draws only what the caller passes in. The messages
 * are drawn as bubbles, a pending line appears while isGenerating is true, and a text field holds
 * a draft that the composable keeps itself. Sending hands the draft to onSendUserVoice and clears
 * the field. The dialog never changes messages or isGenerating, so the transcript and the pending
 * line update only when the caller recomposes it with new values.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.TranscriptMessage
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The talk demo: the owner types what a caller would say, and the receptionist answers from
 * what it knows of the business. Lines from "You" are the owner's; every other line is the
 * receptionist's.
 */
@Composable
fun TalkToCourtneyDialog(
    messages: List<TranscriptMessage>,
    isGenerating: Boolean,
    agentName: String,
    onSendUserVoice: (String) -> Unit,
    onClose: () -> Unit
) {
    // remember keeps the draft across recompositions, but the draft is dropped when the dialog
    // leaves composition, so reopening the dialog starts with an empty field.
    var draft by remember { mutableStateOf("") }

    // usePlatformDefaultWidth = false lifts the platform's default dialog width, so the card's
    // fillMaxWidth(0.94f) decides the width. A back press or a tap outside the card calls onClose,
    // the same callback as the close icon.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("talk_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the two title lines all the width the close button does not
                    // need, which keeps the button pinned to the right edge even with a long
                    // agentName.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Talk to $agentName", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text("Say what a caller would say.", color = TextSecondary, fontSize = 13.sp)
                    }
                    IconButton(onClick = onClose, modifier = Modifier.testTag("close_talk_btn")) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary, modifier = Modifier.size(24.dp))
                    }
                }

                // The transcript is held between 120 and 360 dp tall. A long conversation
                // therefore scrolls inside this list while the input row stays visible below it.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A line counts as the owner's only when sender equals exactly "You". Any
                    // other value, including a different capitalisation, is drawn as a
                    // receptionist bubble on the left.
                    items(messages) { msg ->
                        val mine = msg.sender == "You"
                        Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                            Column(
                                Modifier.widthIn(max = 280.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (mine) CyanGlow else ObsidianCard)
                                    .border(1.dp, if (mine) CyanGlow else ObsidianCardBorder, RoundedCornerShape(12.dp))
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                // The header joins sender and timestamp with a middle dot. The
                                // timestamp is shown exactly as it arrives, with no formatting
                                // here.
                                Text(
                                    "${msg.sender} · ${msg.timestamp}",
                                    color = if (mine) Color.White.copy(alpha = 0.8f) else TextMuted,
                                    fontSize = 10.sp
                                )
                                Text(msg.message, color = if (mine) Color.White else TextPrimary, fontSize = 14.sp, lineHeight = 19.sp)
                            }
                        }
                    }
                    // The pending line is added after all messages, so it sits at the bottom. It
                    // disappears on the first recomposition after isGenerating turns false.
                    if (isGenerating) {
                        item {
                            Text("$agentName is answering…", color = TextMuted, fontSize = 12.sp, modifier = Modifier.testTag("talk_generating"))
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        placeholder = { Text("e.g. What are your hours?") },
                        modifier = Modifier.weight(1f).testTag("talk_input")
                    )
                    // Send is disabled while the draft is blank or whitespace only, and while an
                    // answer is generating. For example, a draft of "  " cannot be sent, and at
                    // most one question is waiting at a time. The draft is passed on as typed and
                    // only then cleared.
                    Button(
                        onClick = {
                            onSendUserVoice(draft)
                            draft = ""
                        },
                        enabled = draft.isNotBlank() && !isGenerating,
                        modifier = Modifier.testTag("talk_send_btn"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                    ) { Text("Send", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
