package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.model.BusinessDetails
import com.example.model.SiteReadFindings
import com.example.ui.theme.glassBorder
import com.example.ui.theme.glassUltra
import com.example.ui.theme.sapphireAura
import com.example.ui.theme.sapphireBrilliant
import com.example.ui.theme.sapphireDeep
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// A labelled section showing one render of the combined scrape.
@Composable
private fun ScrapeSection(label: String, body: String, emptyText: String, tag: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = label,
            color = sapphireAura,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
        // A blank body, whether empty or whitespace only, shows emptyText in the secondary colour
        // so it reads as a placeholder rather than content.
        Text(
            text = if (body.isBlank()) emptyText else body,
            color = if (body.isBlank()) textSecondary else textPrimary,
            fontSize = 12.sp
        )
    }
}

// Modal dialog displaying and editing the business details.
@Composable
fun BusinessDetailsDialog(
    details: BusinessDetails,
    onSave: (businessName: String, businessType: String, ownPhone: String, website: String, address: String) -> Unit,
    onScrapeWebsite: (url: String) -> Unit,
    onDismiss: () -> Unit,
    scrapeSummary: String = "",
    scrapeFindings: SiteReadFindings? = null,
    // Optional URL hint for the website field. Empty = no hint.
    websiteHint: String = "",
    // Opens the shop-hours calendar sheet.
    onOpenCalendar: () -> Unit = {},
    // The hours line to render.
    currentHoursLine: String = ""
) {
    // Each field's local copy is keyed on its own value in details, so edits survive
    // recomposition. A new value for that one field replaces the user's edit for that field only,
    // and the other fields keep theirs.
    var nameState by remember(details.businessName) { mutableStateOf(details.businessName) }
    var typeState by remember(details.businessType) { mutableStateOf(details.businessType) }
    var phoneState by remember(details.ownPhone) { mutableStateOf(details.ownPhone) }
    var websiteState by remember(details.website) { mutableStateOf(details.website) }
    var addressState by remember(details.address) { mutableStateOf(details.address) }

    // The Dialog holds edits only locally. Dismissing by back, outside tap or the close button
    // calls onDismiss without onSave, so unsaved edits are dropped.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Modifier order matters here. Clip comes before background so the fill is rounded.
        // Padding comes before verticalScroll so the 24dp inset stays fixed while the content
        // scrolls inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .testTag("business_dialog")
                .clip(RoundedCornerShape(24.dp))
                .background(glassUltra)
                .border(1.5.dp, glassBorder, RoundedCornerShape(24.dp))
                .padding(24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Dialog header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            tint = sapphireBrilliant,
                            modifier = Modifier.size(20.dp)
                        )
                        Text(
                            text = "INTEGRATED BUSINESS PROFILE",
                            color = textPrimary,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 15.sp,
                            letterSpacing = 0.5.sp
                        )
                    }
                    // The close button shares the onDismiss path with outside taps and back
                    // presses.
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_dialog_btn")) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Dismiss Profile Editor",
                            tint = textSecondary
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                SapphireField(
                    value = nameState,
                    onChange = { nameState = it },
                    label = "Shop Name",
                    emptyPlaceholder = "e.g. Rose Salon",
                    testTag = "dialog_name_field",
                    leadingIcon = Icons.Default.Star
                )

                Spacer(modifier = Modifier.height(14.dp))

                SapphireField(
                    value = typeState,
                    onChange = { typeState = it },
                    label = "Business Type / Category",
                    emptyPlaceholder = "e.g. Salon & Spa",
                    testTag = "dialog_type_field",
                    leadingIcon = Icons.Default.LocationOn
                )

                Spacer(modifier = Modifier.height(14.dp))

                SapphireField(
                    value = phoneState,
                    onChange = { phoneState = it },
                    label = "Your Personal Mobile (SMS Notify)",
                    emptyPlaceholder = "+1 555 000 0000",
                    testTag = "dialog_phone_field",
                    leadingIcon = Icons.Default.Email,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    helperText = "Owner mobile contact to trigger checkout & booked streams."
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Website field with its scrape action.
                WebsiteScrapeRow(
                    value = websiteState,
                    onChange = { websiteState = it },
                    onScrapeWebsite = onScrapeWebsite
                )
                // Structured findings take precedence. The plain summary appears only when
                // findings are null and the summary is not blank.
                if (scrapeFindings != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    WebsiteFindingField(scrapeFindings = scrapeFindings)
                } else if (scrapeSummary.isNotBlank()) {
                    // No structured findings: show the plain summary instead.
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = scrapeSummary,
                        color = textPrimary,
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("scrape_status_text")
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                AddressField(
                    value = addressState,
                    onChange = { addressState = it },
                    onConfirm = { onScrapeWebsite("") }
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Hours: a one-line summary that opens the calendar sheet.
                HoursLineRow(
                    line = currentHoursLine,
                    onOpenCalendar = onOpenCalendar
                )

                Spacer(modifier = Modifier.height(22.dp))

                // The focus manager is read during composition because composition locals cannot
                // be read inside the onClick lambda.
                val focusManager = LocalFocusManager.current

                // Action Button
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        onSave(nameState, typeState, phoneState, websiteState, addressState)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("save_business_btn"),
                    colors = ButtonDefaults.buttonColors(containerColor = sapphireDeep),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        text = "Save Private Persona Profile",
                        color = textPrimary,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
