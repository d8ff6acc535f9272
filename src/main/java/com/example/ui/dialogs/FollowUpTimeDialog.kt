package com.example.ui.dialogs

import androidx.compose.runtime.Composable
import com.example.model.CallRecord

@Composable
fun FollowUpTimeDialog(
    call: CallRecord,
    calendarConnected: Boolean,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    TODO("#5")
}
