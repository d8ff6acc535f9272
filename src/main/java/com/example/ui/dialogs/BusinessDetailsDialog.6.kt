package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyanAccent
import com.example.ui.theme.inputBackground
import com.example.ui.theme.obsidianCardBorder
import com.example.ui.theme.sapphireAura
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Website and business address items of the dialog's list.
private fun LazyListScope.businessDetailsWebsiteAndAddressItems(
    websiteState: MutableState<String>,
    addressState: MutableState<String>,
    onScrapeWebsite: (String) -> Unit
) {
    // Delegating to caller-owned state keeps typed values when items leave the lazy list, unlike
    // state remembered inside an item.
    var website by websiteState
    var address by addressState

    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            var hintOwner by remember { mutableStateOf("") }
            OutlinedTextField(
                value = website,
                onValueChange = { website = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(hintOwner) },
                singleLine = true
            )
            // Passes the text as it is at click time, empty or not; no check happens here.
            Button(onClick = { onScrapeWebsite(website) }) {
                Text("SCRAPE")
            }
            Column {
                // Held by remember inside a list item, so this flag resets to false whenever the
                // item scrolls out of composition and back; once tapped, the button stays hidden
                // only while the item remains composed.
                var showAll by remember { mutableStateOf(false) }
                if (!showAll) {
                    TextButton(onClick = { showAll = true }) {
                        Text("SHOW ALL")
                    }
                }
            }
        }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "BUSINESS ADDRESS",
                color = sapphireAura,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            // The clip comes before the background so the fill follows the rounded corners; the
            // test tag lets UI tests find this field.
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(inputBackground)
                    .testTag("business_address_field"),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = cyanAccent,
                    unfocusedBorderColor = obsidianCardBorder
                )
            )
            Text(
                text = "Used for the map link in booking confirmation texts",
                color = textSecondary,
                fontSize = 12.sp
            )
        }
    }
}
