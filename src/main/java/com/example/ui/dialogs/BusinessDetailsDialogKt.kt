package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Header item of the business details dialog: the title, its subtitle and the close button.
@Composable
fun BusinessDetailsHeaderItem(
    onDismiss: () -> Unit
) {
    // SpaceBetween keeps the titles at the start and the close button at the far end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("Business details", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("What it knows about you. It reads this on every call.", color = textSecondary, fontSize = 13.sp)
        }
        // The test tag is how this button is found by its string, so renaming it breaks those
        // lookups. Closing is left to onDismiss; this header holds no visibility state.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.testTag("close_business_details_btn")
        ) {
            // The icon has no visible label, so contentDescription is what accessibility services
            // announce.
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Close Dialog",
                tint = textSecondary
            )
        }
    }
}
