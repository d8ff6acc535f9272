package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.model.BusinessDetails
import com.example.model.SiteReadFindings
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow

/**
 * Field values live in caller-owned MutableState, so edits survive this card leaving composition.
 */
@Composable
private fun BusinessDetailsCard(
    onDismiss: () -> Unit,
    name: MutableState<String>,
    details: BusinessDetails,
    type: MutableState<String>,
    phone: MutableState<String>,
    websiteHint: String,
    website: MutableState<String>,
    onScrapeWebsite: (String) -> Unit,
    scrapeSummary: String?,
    scrapeFindings: SiteReadFindings?,
    address: MutableState<String>,
    currentHoursLine: String,
    onOpenCalendar: () -> Unit,
    onSave: (String, String, String, String, String) -> Unit,
) {
    // Clip comes before background so the fill takes the rounded corners, and the border reuses
    // the same shape. On an 800dp-tall screen the cap is 736dp.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.95f)
            // Caps the dialog at 92% of the screen height.
            .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.92f)
            .clip(RoundedCornerShape(20.dp))
            .background(ObsidianBackground)
            .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
            .testTag("business_details_dialog"),
        colors = CardDefaults.cardColors(containerColor = ObsidianBackground),
    ) {
        // Being lazy and inside the capped card, the fields scroll once they outgrow the height
        // limit; item order sets display order.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { HeaderItem(onDismiss = onDismiss) }
            item { NameItem(name = name) }
            item { TypeItem(details = details, type = type) }
            item { PhoneItem(phone = phone) }
            item { WebsiteItem(websiteHint = websiteHint, website = website, onScrape = onScrapeWebsite, scrapeSummary = scrapeSummary, scrapeFindings = scrapeFindings) }
            item { AddressItem(address = address) }
            item { HoursItem(currentHoursLine = currentHoursLine, onOpenCalendar = onOpenCalendar) }
            // Receives the same state holders the field items edit, so saving reads the latest
            // typed values rather than a copy.
            item { ActionsItem(onSave = onSave, name = name, type = type, phone = phone, website = website, address = address) }
        }
    }
}
