/*
 * Shows the voice settings as one scrolling dialog that is driven entirely by its parameters.
 * Every tap, slider move or switch change goes to a callback, and the dialog redraws only when the
 * caller passes new values. In order, a single LazyColumn holds the header, an optional notice,
 * the main voice list, the tone cards, the speed controls and a voice list for each extra
 * language. All previews share one activePreviewVoiceId and isPlayingPreview pair, so only the row
 * whose id matches shows Loading or Stop. The private SectionTitle and VoiceRow keep labels and
 * voice rows identical across the main and per-language lists.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The receptionist's voice: the main voice, tone and speed, and a voice for each other language
 * it speaks. Every change goes straight to the caller; [liveApplied] says when it was saved.
 */
@Composable
fun VoiceConfigurationDialog(
    voices: List<AgentVoice>,
    selectedVoiceId: String,
    tuning: VoiceTuningSettings,
    isPlayingPreview: Boolean,
    activePreviewVoiceId: String?,
    onSelectVoice: (String) -> Unit,
    onUpdateSpeed: (Float) -> Unit,
    onUpdateTone: (VoiceTone) -> Unit,
    onPlayPreview: (String) -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit,
    liveApplied: String?,
    selectedLanguages: Set<String>,
    languageVoices: Map<String, String>,
    voiceLanguages: List<VoiceLanguage>,
    voicesByLanguage: Map<String, List<AgentVoice>>,
    onSelectLanguageVoice: (String, String) -> Unit,
    onPlayLanguageVoice: (String, AgentVoice) -> Unit,
    onStopPreview: () -> Unit,
    useToneSuggestedSpeed: Boolean,
    onSetUseToneSuggestedSpeed: (Boolean) -> Unit
) {
    // English speaks with the main voice; the other languages the receptionist speaks get their own.
    val otherLanguages = voiceLanguages.filter { it.code != "en" && it.rowName in selectedLanguages }

    // Like the talk demo, this lifts the platform's default dialog width so the card can take 94%
    // of the screen width. Dismissing the dialog calls onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The height is capped at 92% of the screen height in dp. An 800 dp screen, for example,
        // gives at most 736 dp, so the list scrolls inside the card instead of running past the
        // screen.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.92f)
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("voice_config_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            // The header is an item too, so the whole dialog scrolls as one and long voice lists
            // are composed lazily. The 20 dp padding sits inside the card on every side.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(20.dp).testTag("voice_config_list"),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Voice settings", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            Text("How your receptionist sounds on the phone.", color = TextSecondary, fontSize = 13.sp)
                        }
                        IconButton(onClick = onClose, modifier = Modifier.testTag("close_voice_config_btn")) {
                            Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary, modifier = Modifier.size(24.dp))
                        }
                    }
                }

                // The notice item exists only while liveApplied is non-null, and its text is shown
                // as given.
                if (liveApplied != null) {
                    item {
                        Text(liveApplied, color = EmeraldGlow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("voice_live_applied"))
                    }
                }

                item { SectionTitle("VOICE") }
                // Rows are keyed by voice id, so each row keeps its state when the list reorders.
                // LazyColumn rejects duplicate keys, so ids must be unique within voices. A row is
                // highlighted only when its id equals selectedVoiceId, and no row is highlighted
                // if that id matches none.
                items(voices, key = { it.id }) { voice ->
                    VoiceRow(
                        voice = voice,
                        isSelected = voice.id == selectedVoiceId,
                        isActive = activePreviewVoiceId == voice.id,
                        isPlayingPreview = isPlayingPreview,
                        onSelect = { onSelectVoice(voice.id) },
                        onPlay = { onPlayPreview(voice.id) },
                        onStop = onStopPreview
                    )
                }

                item { SectionTitle("TONE") }
                // Every VoiceTone entry is listed in declaration order, and the one equal to
                // tuning.tone is highlighted. Tapping any card, including the highlighted one,
                // calls onUpdateTone.
                items(VoiceTone.entries) { tone ->
                    val isSelected = tone == tuning.tone
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (isSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianSurface)
                            .border(1.dp, if (isSelected) CyanAccent else ObsidianCardBorder, RoundedCornerShape(12.dp))
                            .clickable { onUpdateTone(tone) }
                            .padding(12.dp)
                            .testTag("voice_tone_${tone.name}")
                    ) {
                        Text("${tone.emoji}  ${tone.displayName}", color = if (isSelected) CyanAccent else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(tone.description, color = TextSecondary, fontSize = 12.sp)
                    }
                }

                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SectionTitle("SPEED")
                        // "%.2f" renders a speed of 1.05 as "1.05×". String.format uses the
                        // default locale, so some devices show a comma as the decimal separator.
                        Text(
                            "${"%.2f".format(tuning.speed)}×",
                            color = TextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("voice_speed_value")
                        )
                        // While the tone sets the speed, the slider only shows it.
                        Slider(
                            value = tuning.speed,
                            onValueChange = onUpdateSpeed,
                            valueRange = 0.8f..1.2f,
                            enabled = !useToneSuggestedSpeed,
                            modifier = Modifier.testTag("voice_speed_slider")
                        )
                        // The hint always names the current tone's suggestedSpeed. The switch only
                        // reports its new value through onSetUseToneSuggestedSpeed. The slider
                        // above becomes enabled or disabled once useToneSuggestedSpeed comes back
                        // changed.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Use the tone's speed", color = TextPrimary, fontSize = 14.sp)
                                Text("${tuning.tone.displayName} suggests ${"%.2f".format(tuning.tone.suggestedSpeed)}×", color = TextMuted, fontSize = 12.sp)
                            }
                            Switch(
                                checked = useToneSuggestedSpeed,
                                onCheckedChange = onSetUseToneSuggestedSpeed,
                                modifier = Modifier.testTag("voice_suggested_speed_switch")
                            )
                        }
                        // The button only calls onReset. The tone and speed shown change once the
                        // caller passes back new tuning.
                        TextButton(onClick = onReset, modifier = Modifier.testTag("voice_reset_btn")) {
                            Text("Reset tone and speed", color = CyanAccent, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // The section title is added only when at least one selected language other than
                // English exists. This avoids an empty heading.
                if (otherLanguages.isNotEmpty()) {
                    item { SectionTitle("OTHER LANGUAGES") }
                }
                // forEach runs inside the LazyListScope builder and adds a label item and a run of
                // voice rows for each language, in voiceLanguages order.
                otherLanguages.forEach { language ->
                    item {
                        Text("${language.column} · ${language.nativeLabel}", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // Keys combine the language code with the voice id, so the same voice can be
                    // listed under several languages without a key clash. A language with no entry
                    // in voicesByLanguage gets its label but no rows. isActive compares voice ids
                    // only, so a voice listed in several places shows its preview state in each.
                    items(voicesByLanguage[language.code].orEmpty(), key = { "${language.code}_${it.id}" }) { voice ->
                        VoiceRow(
                            voice = voice,
                            isSelected = languageVoices[language.code] == voice.id,
                            isActive = activePreviewVoiceId == voice.id,
                            isPlayingPreview = isPlayingPreview,
                            onSelect = { onSelectLanguageVoice(language.code, voice.id) },
                            onPlay = { onPlayLanguageVoice(language.code, voice) },
                            onStop = onStopPreview
                        )
                    }
                }
            }
        }
    }
}

/**
 * SectionTitle is the small, letter-spaced heading used by every section of the dialog, so the
 * section labels share one style.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text = text, color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * VoiceRow draws one selectable voice with a preview button. Tapping the row body calls onSelect,
 * and the inner TextButton takes its own taps for onPlay or onStop, so previewing never changes
 * the selection.
 */
@Composable
private fun VoiceRow(
    voice: AgentVoice,
    isSelected: Boolean,
    isActive: Boolean,
    isPlayingPreview: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit,
    onStop: () -> Unit
) {
    // The row has no end padding because the TextButton's own inner padding already spaces it from
    // the right edge. The highlight colours match the tone cards, so a selected voice and a
    // selected tone look alike.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianSurface)
            .border(1.dp, if (isSelected) CyanAccent else ObsidianCardBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect)
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp)
            .testTag("voice_option_${voice.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(voice.name, color = if (isSelected) CyanAccent else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${voice.description} · ${voice.accent} · ${voice.gender}", color = TextSecondary, fontSize = 12.sp)
        }
        // The active voice's preview is loading, then playing; either way a tap stops it.
        val (label, tag) = when {
            // For example, active and playing gives Stop, while active but not yet playing gives
            // Loading…. A row that is not active shows Play even while another voice is playing.
            isActive && isPlayingPreview -> "Stop" to "voice_stop_${voice.id}"
            isActive -> "Loading…" to "voice_loading_${voice.id}"
            else -> "Play" to "voice_play_${voice.id}"
        }
        // The callback depends only on isActive, so both Loading… and Stop call onStop and Play
        // calls onPlay. The test tag changes with the label, so tests can target each state.
        TextButton(onClick = if (isActive) onStop else onPlay, modifier = Modifier.testTag(tag)) {
            Text(label, color = CyanAccent, fontWeight = FontWeight.Bold)
        }
    }
}
