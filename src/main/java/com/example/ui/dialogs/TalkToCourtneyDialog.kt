package com.example.ui.dialogs

import androidx.compose.runtime.Composable
import com.example.model.TranscriptMessage

@Composable
fun TalkToCourtneyDialog(
    messages: List<TranscriptMessage>,
    isGenerating: Boolean,
    agentName: String,
    onSendUserVoice: (String) -> Unit,
    onClose: () -> Unit
) {
    TODO("#7")
}
