/*
 * Edits a business's name, type, phone, website, address and four spoken item names in local
 * Compose state, and returns them only through one onSave call. Above the list, a site-read block
 * sends the typed website to onSeedFromWebsite. It also shows what the caller passes back from the
 * last read: summary, findings, warning and key status. Hours are never edited here: the current
 * line is shown and the button hands off to onOpenCalendar. The list is a height-capped LazyColumn
 * of three items (the details card, the hours block and the save button), so the save button stays
 * reachable however long the card grows. The type and name states are also handed to helper rows
 * as the MutableState objects themselves.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.BusinessDetails
import com.example.model.SiteReadFindings
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Edits business details in local state and hands them back only through onSave. Hours are never
 * edited here; they go through onOpenCalendar.
 */
@Composable
fun BusinessDetailsDialog(
    currentDetails: BusinessDetails?,
    onSave: (String, String, String, String, String, Map<InventoryId, String>) -> Unit,
    onSeedFromWebsite: (String) -> Unit,
    onOpenCalendar: () -> Unit,
    lastSeedSummary: String = "",
    lastSeedFindings: SiteReadFindings? = null,
    lastSeedWarning: String = "",
    onRedoScrape: () -> Unit = {},
    aiKeyStatus: String = ""
) {
    // These remember calls have no keys, so each field is seeded from currentDetails only once. A
    // later change to currentDetails does not reset text the user is editing. A null
    // currentDetails gives empty fields and the type "Other business".
    val nameState = remember { mutableStateOf(currentDetails?.name ?: "") }
    // typeState and nameState are passed as whole MutableState objects to businessTypeChips and
    // businessVocabRow below, so those rows can change them, and the save button reads the same
    // state through the delegates further down.
    val typeState = remember { mutableStateOf(currentDetails?.type ?: "Other business") }
    val phoneState = remember { mutableStateOf(currentDetails?.phone ?: "") }
    // One websiteState backs the site-read field, the seed button and the save call, so the
    // address sent for reading and the address saved are the same text at that moment.
    val websiteState = remember { mutableStateOf(currentDetails?.websiteUrl ?: "") }
    val addressState = remember { mutableStateOf(currentDetails?.address ?: "") }
    // Only the save lambda reads these delegates; every field writes through its State object, so
    // both paths always see one value.
    val name by nameState
    val type by typeState
    val phone by phoneState
    val website by websiteState
    val address by addressState
    // orEmpty turns null details or null hours into "", which the blank checks below treat as "no
    // hours set".
    val currentHoursLine = currentDetails?.hoursLine.orEmpty()
    // Item id paired with its default display name.
    val itemNames = listOf(
        InventoryId.COFFEE to "Coffee",
        InventoryId.TEA_BAGS to "Tea bags",
        InventoryId.SHAKER_BOTTLE to "Shaker bottle",
        InventoryId.HAIR_TIE to "Hair tie"
    )
    // remember runs inside this loop, so the number and order of calls must stay the same on every
    // recomposition. itemNames is a fixed list of four, which keeps that true. Adding or
    // reordering entries changes which stored value each id picks up after a reload.
    val itemNameStates = itemNames.associate { (id, _) ->
        id to remember { mutableStateOf(currentDetails?.forItem(id)?.displayName ?: "") }
    }

    // Falls back to a default note when no warning was given.
    val seedWarning = lastSeedWarning
        .ifBlank {
            "Every free method failed (Gemini + Jina+Gemini + Jina + louder direct) - we never charge the website, so this one is off. " +
                "On YOUR OWN site, Firecrawl (a spare) or free Google Sheets (manual) cost an AI credit. " +
                "Nothing else to switch - same Cortex, louder mode."
        }
    // This may return null. It is then invoked with ?. inside the site-read block, so a null
    // simply draws nothing.
    val deliverySection = detailsDeliverySection(nameState, onSeedFromWebsite, seedWarning, lastSeedSummary)
    // Plain-words readback of what the last site-read found.
    val findingsReadback = lastSeedFindings?.let { findings ->
        val hours = if (findings.bizHours.isNotBlank()) findings.bizHours else "No obvious hours"
        // A blank productList skips the count and reads "no menu items found". With blank hours as
        // well, the line is "What we read: No obvious hours, no menu items found."
        val menu = if (findings.productList.isBlank()) "no menu items found"
                   else "${sceneCardsCount(findings.productList)} on the menu"
        "What we read: $hours, $menu."
    }
    // A ColumnScope extension that takes a RowScope, so a row-level section can be invoked from
    // inside it.
    val siteReadContent: @Composable ColumnScope.(RowScope) -> Unit = { row ->
        LabeledTextField(label = "Website address Rechat should read", value = websiteState.value, onValueChange = { websiteState.value = it }, placeholder = "e.g. www.yoursite.com")
        Button(onClick = { onSeedFromWebsite(websiteState.value) }, modifier = Modifier.fillMaxWidth().testTag("seed_from_website_btn"), colors = ButtonDefaults.buttonColors(containerColor = SapphireAura), shape = RoundedCornerShape(10.dp)) { siteReadButtonLabel() }
        Text("Rechat reads this like Google does - it takes the \u2018away from desk\u2019 off our support share. It uses free ways AND real credits on paid ways, and it BUYS BACK its own AI time: every paid read, scheduled follow and proactive check adds to a recorded cost against your heavy-usage ceiling. Your plan never reads anything on its own. You\u2019ll see what each read used.", fontSize = 11.sp, color = TextSecondary)
        deliverySection?.invoke(row)
        siteReadSummaryContent(lastSeedSummary, findingsReadback)
        findingsRow(lastSeedFindings, onRedoScrape)
        SiteReadScrapeSection(label = "READ FROM OUR LOOKS", body = lastSeedFindings?.sceneCards.orEmpty(), emptyText = "No looks saved yet. Save this business and our team reads your page and pulls a fresh look every night at 2am. To refresh the looks right now instead, choose Deep read above.", tag = "findings_cards")
        seedReadoutNoteContent(aiKeyStatus)
    }
    // This is called before the LazyColumn, so its content comes ahead of the list and does not
    // scroll inside the 320.dp cap.
    rechatSubheading("SITE READ", "", content = siteReadContent)

    // The card edits name, phone, address, the four item names in itemNames order, and the type;
    // the website is edited only in the site-read block. itemNameStates.getValue cannot throw
    // here, because the map was built from the same itemNames list being iterated. Each item-name
    // field uses its default name as both label and "e.g." placeholder, so an empty field still
    // shows what the item is called by default.
    val detailsCard: @Composable ColumnScope.(LazyItemScope) -> Unit = { lazyItem ->
        LabeledTextField(label = "Business name", value = nameState.value, onValueChange = { nameState.value = it }, placeholder = "e.g. Ace Dental or Teken Burgers")
        LabeledTextField(label = "Business phone number", value = phoneState.value, onValueChange = { phoneState.value = it }, placeholder = "e.g. +1-555-123-4567", keyboardType = KeyboardType.Phone)
        LabeledTextField(label = "Physical address", value = addressState.value, onValueChange = { addressState.value = it }, placeholder = "e.g. 123 Main Street, Downtown")

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "IDENTITY CHOSER ITEM NAMES",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "When someone rings your line, Rechat asks \"are you calling about coffee, tea bags, a shaker bottle or a hair tie?\" She reads these out loud, so leave any you don't carry blank. The card number is the separate last-resort item 1, which stays a number.",
            fontSize = 12.sp,
            color = TextSecondary
        )
        Spacer(modifier = Modifier.height(8.dp))
        itemNames.forEach { (id, fallback) ->
            LabeledTextField(
                label = fallback,
                value = itemNameStates.getValue(id).value,
                onValueChange = { itemNameStates.getValue(id).value = it },
                placeholder = "e.g. $fallback"
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "BUSINESS TYPE / INDUSTRY TEMPLATE",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "The industry sets the DEFAULT vocabulary and call script, so Rechat sounds right from the first call. Tap one to apply its wording (you can still edit anything below).",
            fontSize = 12.sp,
            color = TextSecondary
        )
        Spacer(modifier = Modifier.height(8.dp))
        businessTypeChips(lazyItem, typeState)
        businessVocabRow(lazyItem, typeState, nameState)
    }
    // The max height keeps the dialog bounded. Content taller than 320.dp scrolls inside the list
    // instead of pushing the save button off screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // This is the only item with an explicit key. The other two items are keyed by position.
        item(key = "detailsCard") {
            // Passes this item's LazyItemScope into the card, which forwards it to the chip and
            // vocabulary rows.
            Column { detailsCard(this@item) }
        }

        // Unlike the remembered text fields, currentHoursLine is recomputed from currentDetails on
        // each recomposition, so new hours show here as soon as the caller passes new details.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "HOURS IT ANSWERS",
                    color = SapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Text(
                    text = "Outside these hours it still picks up and takes a message \u2014 it just will not promise you are open.",
                    fontSize = 12.sp,
                    color = TextSecondary
                )
                // A whitespace-only hours line counts as unset here and in the button label, so
                // both always agree.
                if (currentHoursLine.isNotBlank()) {
                    // The stored line is shown as it is, without trimming or reformatting, and the
                    // test tag lets tests check it.
                    Text(
                        text = "Currently: $currentHoursLine",
                        modifier = Modifier.testTag("hours_current_line"),
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The button changes no state in this dialog; whatever opens is up to
                // onOpenCalendar, and edited hours come back only through a new currentDetails.
                Button(
                    onClick = onOpenCalendar,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .testTag("open_calendar_hours_btn"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ObsidianCard, contentColor = TextPrimary),
                    border = BorderStroke(1.dp, ObsidianBorderGlow)
                ) {
                    Text(
                        text = if (currentHoursLine.isNotBlank()) "\ud83d\uddd3 Already set \u2014 tap to edit" else "\ud83d\uddd3 Set each day's hours \u2192",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Text(
                    text = "Days and per-day times live in Calendar & Availability \u2014 they change what she offers on the very next call.",
                    fontSize = 12.sp,
                    color = TextSecondary
                )
            }
        }

        // The argument order must match onSave's five String parameters: name, type, phone,
        // website, address, then the item names by id. Swapping them compiles but stores values in
        // the wrong fields. The delegated properties are read at click time, so the latest typed
        // text is sent.
        item {
            // Each press builds a fresh map with mapValues, holding all four ids and their current
            // text, including empty strings for items left blank; nothing is trimmed or checked
            // before onSave. Nothing is reset after saving, so pressing again sends the same
            // values again.
            Button(
                onClick = { onSave(name, type, phone, website, address, itemNameStates.mapValues { it.value.value }) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("save_business_details_btn"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
            ) {
                Text("📇  Save Business Card Details", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
