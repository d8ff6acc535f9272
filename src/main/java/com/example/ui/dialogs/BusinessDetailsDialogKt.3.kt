package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

// Input for the owner's personal phone number, kept apart from the customer-facing one.
@Composable
private fun OwnNumberBlock(phone: String, onPhoneChanged: (String) -> Unit) {
    // Puts 6dp between the label, the field and the helper text.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "YOUR OWN PHONE",
            color = SapphireAura, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.sp
        )
        // The field shows only what the caller passes in, and every edit, including an empty one,
        // goes up unchecked through onPhoneChanged. Typing has no visible effect unless the caller
        // feeds the new text back. The clip comes before the background so the fill follows the
        // rounded corners.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChanged,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(InputBackground)
                .testTag("biz_phone_input"),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder
            )
        )
        // This helper text tells the owner this number is not the customer-facing one.
        Text(
            "Not the number customers ring — yours. Saved with your business profile so ALG can reach you.",
            color = TextSecondary, fontSize = 12.sp
        )
    }
}
