package com.example.ui.dialogs

import androidx.compose.runtime.Composable
import com.example.model.CallRecord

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
    TODO("#5")
}
