package com.example.ui.dialogs

import androidx.compose.runtime.Composable
import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings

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
    TODO("#7")
}
