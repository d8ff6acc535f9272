package com.example.ui.dialogs

import androidx.compose.runtime.Composable
import com.example.model.AppointmentItem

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
    TODO("#9")
}
