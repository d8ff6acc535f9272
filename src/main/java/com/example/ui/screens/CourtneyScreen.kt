/*
 * Builds the receptionist tab as one scrolling column read from AppUiState. It shows a header, a
 * status card, a greeting card and three action buttons. The screen only reads state. Its buttons
 * call AppViewModel to open the talk demo, open the voice settings or start a test call, and the
 * screen redraws when the resulting state arrives. SectionCard gives both information cards the
 * same outlined frame with a small heading above the content each card supplies.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.VoiceCatalog
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

/**
 * The receptionist tab: who answers, whether the line is live, what it says first and in which
 * languages, and the ways into the talk demo, the voice settings and a test call.
 */
@Composable
fun CourtneyScreen(uiState: AppUiState, viewModel: AppViewModel) {
    val agent = uiState.agentSettings
    // A blank or whitespace-only name falls back to a generic label. That label is then used in
    // the header, the status line and the talk button.
    val name = agent.name.ifBlank { "Your receptionist" }
    // Looks up the selected voice in the catalog. The result is null when the id is not listed,
    // and the voice line then shows the raw id in place of a name.
    val voice = VoiceCatalog.voices.firstOrNull { it.id == agent.selectedVoiceId }

    // Horizontal padding sits on the modifier, but the top and bottom spacing is contentPadding.
    // That way the first and last items can scroll through that space instead of being clipped at
    // it.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp)
            .testTag("courtney_screen"),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            GlassHeader("🎙️", name, "Your AI receptionist answers your business line")
        }

        // Live state, line and voice.
        item {
            SectionCard("YOUR RECEPTIONIST", "courtney_status_card") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The dot is emerald while isLive is true and rose while the receptionist is
                    // paused, matching the status text beside it.
                    Box(Modifier.size(10.dp).clip(CircleShape).background(if (agent.isLive) EmeraldGlow else RoseBadge))
                    Text(
                        text = if (agent.isLive) "$name is live and answering calls" else "$name is paused",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("courtney_live_state")
                    )
                }
                // The line row is left out entirely when no phone number is set, rather than
                // showing an empty "Line:".
                if (agent.phoneNumber.isNotBlank()) {
                    Text("Line: ${agent.phoneNumber}", color = TextSecondary, fontSize = 13.sp)
                }
                // The line joins voice, tone and speed, with speed at two decimals. A speed of 1.0
                // and a voice missing from the catalog show the stored id followed by "· 1.00×".
                // Like the dialog, this formats with the default locale.
                Text(
                    text = "Voice: ${voice?.name ?: agent.selectedVoiceId} · ${agent.voiceTuning.tone.displayName} · ${"%.2f".format(agent.voiceTuning.speed)}×",
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            }
        }

        // Greeting and languages.
        item {
            SectionCard("FIRST THING CALLERS HEAR", "courtney_greeting_card") {
                // A blank custom greeting falls back to a default sentence built from the business
                // name in businessDetails. A non-blank greeting is shown exactly as stored.
                Text(
                    text = agent.customGreeting.ifBlank { "Thanks for calling ${uiState.businessDetails.businessName}! How can I help you today?" },
                    color = TextPrimary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.testTag("courtney_greeting")
                )
                // Languages are joined with commas in the set's iteration order. An empty set
                // shows "Speaks: " with nothing after it.
                Text(
                    text = "Speaks: ${agent.selectedLanguages.joinToString(", ")}",
                    color = TextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.testTag("courtney_languages")
                )
                // The hours are shown as the stored text, with no parsing or formatting here.
                Text("Hours: ${agent.businessHoursText}", color = TextMuted, fontSize = 12.sp)
            }
        }

        // The ways in: talk demo, voice settings, test call.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each button only calls a view model method. Any dialog or call they lead to
                // appears once the view model updates uiState.
                Button(
                    onClick = { viewModel.openTalkToCourtneyDemo() },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("courtney_talk_btn"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                ) { Text("Talk to $name", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                Button(
                    onClick = { viewModel.openVoiceConfigDialog() },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("courtney_voice_btn"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ObsidianCard, contentColor = TextPrimary),
                    border = BorderStroke(1.dp, ObsidianBorderGlow)
                ) { Text("Voice settings", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                Button(
                    onClick = { viewModel.startTestCall() },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("courtney_test_call_btn"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ObsidianCard, contentColor = TextPrimary),
                    border = BorderStroke(1.dp, ObsidianBorderGlow)
                ) { Text("Place a test call", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/**
 * SectionCard wraps each information block in an outlined card with a heading styled like the
 * dialog's section titles.
 */
@Composable
private fun SectionCard(title: String, tag: String, content: @Composable () -> Unit) {
    // The border uses the same 16 dp shape as the card, so the outline follows the rounded corners
    // instead of drawing a square frame.
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp)).testTag(tag),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // Content is placed inside the padded Column after the title, so each child the caller
            // emits stacks vertically with 8 dp between.
            content()
        }
    }
}
