package com.example.ui.dialogs

import androidx.compose.runtime.Composable

// The dedicated-line section BusinessRecordDetailsDialog.kt lists. It draws nothing.
@Composable
fun PhoneSetupSection(
    phoneNumber: String,
    placingCall: Boolean,
    purchasingNumber: Boolean,
    businessId: String,
    businessName: String,
    phone: String,
    selectedType: String,
    existingBusiness: BusinessDetails,
    businessDetailsDraftKey: String,
    onPlaceCall: (Boolean) -> Unit,
    onPurchaseNumber: (Boolean) -> Unit,
    onPhoneNumberChange: (String) -> Unit,
    onHeaderStatus: (String) -> Unit,
    createEmptyExisting: Int
) {
}
