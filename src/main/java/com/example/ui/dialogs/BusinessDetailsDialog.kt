/*
 * Renders the business-profile editor as a Compose dialog and turns the user's edits into one
 * onSave call with five strings. BusinessDetailsDialog seeds five local text states from the
 * passed details. It draws them through shared field composables (SapphireField, WebsiteScrapeRow,
 * AddressField, HoursLineRow) and sends them out only when Save is pressed. BusinessDetailsCard
 * lays out the same fields as LazyColumn items, but over MutableState holders owned by its caller,
 * so its Save item reads exactly what the fields wrote. Website reads go out through
 * onScrapeWebsite, and results come back as scrapeFindings or scrapeSummary, with findings taking
 * priority; each part is drawn by ScrapeSection, which falls back to fixed text when it is blank.
 */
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalConfiguration
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import com.example.model.RECEPTIONIST_PRESETS
import androidx.compose.material3.TextButton
import com.example.ui.theme.cyanAccent
import com.example.ui.theme.inputBackground
import com.example.ui.theme.obsidianCardBorder
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import com.example.ui.theme.amberLight

// A labelled section showing one render of the combined scrape.
@Composable
private fun ScrapeSection(label: String, body: String, emptyText: String, tag: String) {
    // The test tag sits on the whole column, so a test can find a section's label and body
    // together under one tag.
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
        // Text and colour use the same isBlank test, so they always switch together; a
        // whitespace-only body such as "  " counts as empty and shows emptyText in the secondary
        // colour.
        Text(
            text = if (body.isBlank()) emptyText else body,
            color = if (body.isBlank()) textSecondary else textPrimary,
            fontSize = 12.sp
        )
    }
}

// The same section for BusinessDetailsItemNamesDialog.kt, which this file's private one can't
// serve.
@Composable
internal fun SiteReadScrapeSection(label: String, body: String, emptyText: String, tag: String) =
    ScrapeSection(label, body, emptyText, tag)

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
    // Each state is keyed on its own field of details, so it is recreated only when that field
    // changes. If the caller passes details whose businessName goes from "Rose" to "Rose Salon",
    // the typed name is replaced by "Rose Salon". Edits in the other four fields survive because
    // their keys stay the same.
    var nameState by remember(details.businessName) { mutableStateOf(details.businessName) }
    var typeState by remember(details.businessType) { mutableStateOf(details.businessType) }
    var phoneState by remember(details.ownPhone) { mutableStateOf(details.ownPhone) }
    var websiteState by remember(details.website) { mutableStateOf(details.website) }
    var addressState by remember(details.address) { mutableStateOf(details.address) }

    // Turning off the platform default width lets the box's fillMaxWidth(0.94f) measure against
    // the window; a 400dp-wide window gives a box about 376dp wide.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Clip comes before background so the glass fill takes the rounded corners. Padding comes
        // before verticalScroll, so the 24dp inset stays fixed while the whole form scrolls as one
        // block inside it when it is taller than the window.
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
                    // The close button calls the same onDismiss as a tap outside or a back press,
                    // so closing this way never calls onSave and the typed values are dropped.
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_dialog_btn")) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Dismiss Profile Editor",
                            tint = textSecondary
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // The field only shows nameState and writes each keystroke back to it; nothing
                // leaves the dialog until the Save button is pressed.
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

                // The phone keyboard type only changes the soft keyboard shown; the text itself is
                // not filtered, and whatever is typed reaches onSave unchanged.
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
                // The hint shows while the field still holds what it held when the hint came.
                WebsiteHintText(websiteHint = websiteHint, website = websiteState)
                // Structured findings take priority over the plain summary, so a non-blank summary
                // is shown only while scrapeFindings is null. The findings block gets a wider 12dp
                // gap than the 6dp gap above the summary line.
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

                // The address field's keyboard Done action starts a site read with the current
                // websiteState, not the address text. This is the same call the READ SITE button
                // makes.
                AddressField(
                    value = addressState,
                    onChange = { addressState = it },
                    onConfirm = { onScrapeWebsite(websiteState) }
                )

                // Spacer before the hours row, which shows the caller's hours line and hands taps
                // to onOpenCalendar without touching any of the five text states.
                Spacer(modifier = Modifier.height(14.dp))

                // Hours: a one-line summary that opens the calendar sheet.
                HoursLineRow(
                    line = currentHoursLine,
                    onOpenCalendar = onOpenCalendar
                )

                Spacer(modifier = Modifier.height(22.dp))

                // The focus manager is read during composition because a CompositionLocal can't be
                // read inside the onClick lambda. Save clears focus first, which closes the soft
                // keyboard, and then passes name, type, phone, website and address in the order
                // onSave declares them. The values are already current, because each field writes
                // its state on every keystroke.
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
                    // This label is the only content of the Save button; the button's colour and
                    // 12dp corners come from the Button call above.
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

/**
 * A card layout of the same editor. It does not hold its own state: every field reads and writes a
 * caller-owned MutableState, and the same holders go to ActionsItem, so Save sends exactly what
 * the fields display. The caller decides how long the edits live.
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
    // The fill and border are both clipped to the 20dp corners, and the card container colour is
    // set to the same background so no default surface colour shows through. With the height cap,
    // an 800dp-tall screen limits the card to 736dp, and the list scrolls inside it.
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
        // The items are composed lazily in the fixed order below, with 16dp between them. Any
        // remember inside an item lives only while that item stays composed.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each item lambda reads its MutableState holders, so a change to one holder
            // recomposes only the items that read it.
            item { HeaderItem(onDismiss = onDismiss) }
            item { NameItem(name = name) }
            // TypeItem also takes details, because the saved type decides whether the free-text
            // Other field starts open.
            item { TypeItem(details = details, type = type) }
            item { PhoneItem(phone = phone) }
            // WebsiteItem receives both scrape results and, like the dialog, shows findings in
            // preference to the summary.
            item { WebsiteItem(websiteHint = websiteHint, website = website, onScrape = onScrapeWebsite, scrapeSummary = scrapeSummary, scrapeFindings = scrapeFindings) }
            item { AddressItem(address = address) }
            item { HoursItem(currentHoursLine = currentHoursLine, onOpenCalendar = onOpenCalendar) }
            // ActionsItem gets the same five holders the fields above write into, so what it saves
            // matches what is shown.
            item { ActionsItem(onSave = onSave, name = name, type = type, phone = phone, website = website, address = address) }
        }
    }
}

// The item that shows the business name label, its required tag, and the name text field with
// its hint text.
private fun LazyListScope.BusinessNameItem(nameState: MutableState<String>) {
    // Adds exactly one item to the list. The field writes nameState.value directly, so whoever
    // owns that holder sees every keystroke.
    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "BUSINESS NAME",
                    color = SapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(AmberCore.copy(alpha = 0.2f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        "REQUIRED",
                        color = AmberLight,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Clip comes before background so the input fill follows the 10dp corners. singleLine
            // keeps Enter from inserting line breaks into the name.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(InputBackground)
                    .testTag("biz_name_input"),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedBorderColor = CyanAccent,
                    unfocusedBorderColor = ObsidianCardBorder
                )
            )
            Text(
                "It says this out loud when it answers. Write it how you would say it, not how it appears on your paperwork.",
                color = TextSecondary,
                fontSize = 12.sp
            )
        }
    }
}

// The industry type selector row and the dropdown items it opens.

private fun openTypeMenu(typeMenuOpen: MutableState<Boolean>) {
    // Opening and closing only flip the flag that DropdownMenu reads as expanded; the card's click
    // and the menu's dismiss request both go through these two helpers.
    typeMenuOpen.value = true
}

private fun dismissTypeMenu(typeMenuOpen: MutableState<Boolean>) {
    typeMenuOpen.value = false
}

/**
 * The collapsed face of the type picker. It only reads the two holders and never writes them;
 * changes come from TypeMenuItems or the free-text field.
 */
@Composable
private fun ColumnScope.TypeSelectorRow(
    typeIsOther: MutableState<Boolean>,
    type: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is chosen in priority order: Other mode shows the fixed "Other" label even
        // when the typed type is non-blank; otherwise a non-blank type shows itself; otherwise the
        // prompt shows. For example, a type of "Salon & Spa" with Other off shows "Salon & Spa".
        Text(
            if (typeIsOther.value) {
                "✏️ Other"
            } else if (type.value.isNotBlank()) {
                type.value
            } else {
                "Choose your industry"
            },
            color = if (typeIsOther.value || type.value.isNotBlank()) {
                textPrimary
            } else {
                textSecondary
            },
            fontSize = 14.sp,
        )
        // The arrow is decoration only; taps are handled by the clickable card that wraps this
        // row.
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = "Choose your industry",
            tint = textSecondary,
        )
    }
}

@Composable
private fun ColumnScope.TypeMenuItems(
    type: MutableState<String>,
    typeIsOther: MutableState<Boolean>,
    typeMenuOpen: MutableState<Boolean>,
) {
    // There is one menu entry per preset, in list order, each tagged with its preset id. Choosing
    // one closes the menu, turns Other mode off and stores the preset's industry text as the type.
    RECEPTIONIST_PRESETS.forEach { preset ->
        DropdownMenuItem(
            text = {
                Text(
                    "${preset.emoji} ${preset.industry}",
                    color = textPrimary,
                    fontSize = 13.sp,
                )
            },
            onClick = {
                typeMenuOpen.value = false
                typeIsOther.value = false
                type.value = preset.industry
            },
            modifier = Modifier.testTag("biz_type_option_${preset.id}"),
        )
    }
    // The last entry switches to free-text entry, where the user types their own category.
    DropdownMenuItem(
        text = {
            Text(
                "❓ Other — I'll type it",
                color = textPrimary,
                fontSize = 13.sp,
            )
        },
        onClick = {
            typeMenuOpen.value = false
            // Clear a preset value when switching to a custom type.
            if (RECEPTIONIST_PRESETS.any { it.industry == type.value }) {
                // The type is blanked only when it equals some preset's industry, so the free-text
                // field opens empty after a preset. A custom value that matches no preset is kept,
                // so reopening Other doesn't lose what was typed.
                type.value = ""
            }
            typeIsOther.value = true
        },
        modifier = Modifier.testTag("biz_type_other"),
    )
}

// Website and business address items of the dialog's list.
private fun LazyListScope.businessDetailsWebsiteAndAddressItems(
    websiteState: MutableState<String>,
    addressState: MutableState<String>,
    onScrapeWebsite: (String) -> Unit
) {
    // Property delegation makes every read and write of website and address go through the
    // holders' value, so lambdas inside the items always see the current text.
    var website by websiteState
    var address by addressState

    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The remembered placeholder lives inside this lazy item and starts empty; it is lost
            // if the item leaves composition.
            var placeholderText by remember { mutableStateOf("") }
            OutlinedTextField(
                value = website,
                onValueChange = { website = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(placeholderText) },
                singleLine = true
            )
            // The button passes the website text exactly as typed, with no trimming or URL checks.
            Button(onClick = { onScrapeWebsite(website) }) {
                Text("SCRAPE")
            }
            Column {
                // The first tap sets showAll, which removes the SHOW ALL button from this item for
                // as long as the item stays composed.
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
            // Edits write through the delegate into addressState, so the owner of that holder sees
            // each keystroke.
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
            // A fixed helper line under the address field; it is shown whatever the field holds.
            Text(
                text = "Used for the map link in booking confirmation texts",
                color = textSecondary,
                fontSize = 12.sp
            )
        }
    }
}

// One labelled text field of the dialog. The placeholder shows while the value is empty, and the
// helper text, when given, sits under the field.
@Composable
private fun SapphireField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    emptyPlaceholder: String,
    testTag: String,
    leadingIcon: ImageVector,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    helperText: String = ""
) {
    // The field and its optional helper line are stacked with 4dp between them. Icon, keyboard
    // options and keyboard actions pass straight through, which lets callers such as AddressField
    // add a Done action.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            placeholder = { Text(emptyPlaceholder, color = textSecondary) },
            leadingIcon = { Icon(imageVector = leadingIcon, contentDescription = null, tint = sapphireBrilliant) },
            singleLine = true,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTag),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = cyanAccent,
                unfocusedBorderColor = obsidianCardBorder
            )
        )
        // A blank or whitespace-only helperText leaves no helper line and no extra gap.
        if (helperText.isNotBlank()) {
            Text(text = helperText, color = textSecondary, fontSize = 11.sp)
        }
    }
}

// The website field with the button that reads the site. The button passes the text as it is.
@Composable
private fun WebsiteScrapeRow(value: String, onChange: (String) -> Unit, onScrapeWebsite: (String) -> Unit) {
    // The row holds the website field and the READ SITE button side by side.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the field whatever width is left after the button is measured, so the
        // button keeps its natural size on narrow screens.
        Box(modifier = Modifier.weight(1f)) {
            SapphireField(
                value = value,
                onChange = onChange,
                label = "Website",
                emptyPlaceholder = "www.example.com",
                testTag = "dialog_website_field",
                leadingIcon = Icons.Default.Language,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            )
        }
        // The button sends the value shown at the moment of the tap; the result returns later
        // through the caller's scrapeFindings or scrapeSummary.
        Button(
            onClick = { onScrapeWebsite(value) },
            modifier = Modifier.testTag("scrape_website_btn"),
            colors = ButtonDefaults.buttonColors(containerColor = sapphireDeep),
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(text = "READ SITE", color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}

// The hint under the website field. It shows only while the field still holds the value it held
// when this hint came; any edit hides it.
@Composable
private fun WebsiteHintText(websiteHint: String, website: String) {
    // hintOwner is remembered for this composable's place in the tree, so it survives
    // recompositions caused by typing.
    val hintOwner = remember { mutableStateOf("") }
    // The effect starts when this composable enters composition, and restarts (cancelling the
    // previous run) whenever websiteHint changes. Edits to the website alone don't restart it.
    LaunchedEffect(websiteHint) {
        // The website holder is a new state created when the effect launches. It carries the
        // field's text from that moment and is detached from later edits.
        websiteHintEffect(websiteHint = websiteHint, website = mutableStateOf(website), hintOwner = hintOwner)
    }
    // The hint shows only when it is non-blank and the field's current text equals hintOwner's
    // value exactly. Because only values are compared, typing back the exact earlier text shows
    // the hint again.
    if (websiteHint.isNotBlank() && website == hintOwner.value) {
        Text(
            text = websiteHint,
            color = amberLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTag("website_hint")
        )
    }
}

// What the last website read found: phone, hours, details and knowledge, each with its own tag.
@Composable
private fun WebsiteFindingField(scrapeFindings: SiteReadFindings) {
    // The border and fill are both clipped to the 10dp corners. The cyan fill uses 8% alpha and
    // the border 35%, so the block stands out from the dialog's glass without hiding the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(cyanAccent.copy(alpha = 0.08f))
            .border(1.dp, cyanAccent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(10.dp)
            .testTag("scrape_findings"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A blank phone, including whitespace only, shows the fixed fallback line instead.
        ScrapeSection(
            label = "PHONE ON THE SITE", body = scrapeFindings.phone,
            emptyText = "No phone number found on the site", tag = "scrape_phone_section"
        )
        ScrapeSection(
            label = "OPENING HOURS", body = scrapeFindings.hours,
            emptyText = "No opening hours found on the site", tag = "scrape_hours_section"
        )
        ScrapeSection(
            label = "SERVICES & DETAILS", body = scrapeFindings.details,
            emptyText = "No services or prices found on the site", tag = "scrape_details_section"
        )
        // Each fact gets its own bullet line; ["Open late", "Free parking"] becomes "• Open late"
        // and "• Free parking" on two lines. An empty list joins to a blank string, so the
        // fallback text shows.
        ScrapeSection(
            label = "FACTS IT PICKED UP", body = scrapeFindings.knowledge.joinToString("\n") { "• $it" },
            emptyText = "No facts found on the site", tag = "scrape_knowledge_section"
        )
    }
}

// The address field. The keyboard's Done action calls onConfirm.
@Composable
private fun AddressField(value: String, onChange: (String) -> Unit, onConfirm: () -> Unit) {
    // The Done IME action shows a Done key in place of Next. Pressing it calls onConfirm, whose
    // effect depends on the caller.
    SapphireField(
        value = value,
        onChange = onChange,
        label = "Business Address",
        emptyPlaceholder = "e.g. 123 Main Street",
        testTag = "dialog_address_field",
        leadingIcon = Icons.Default.Home,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onConfirm() })
    )
}

// The current hours line and the link that opens availability in the calendar sheet.
@Composable
private fun HoursLineRow(line: String, onOpenCalendar: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the hours text take the remaining width and wrap, which keeps the button
        // at the end. A blank line shows the fallback text in the secondary colour.
        Text(
            text = line.ifBlank { "No hours set yet" },
            color = if (line.isBlank()) textSecondary else textPrimary,
            fontSize = 13.sp,
            modifier = Modifier
                .weight(1f)
                .testTag("hours_current_line")
        )
        // The link only calls onOpenCalendar; the shown line changes only when the caller passes a
        // new currentHoursLine.
        TextButton(onClick = onOpenCalendar, modifier = Modifier.testTag("open_availability_btn")) {
            Text(text = "Open availability", color = sapphireBrilliant, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}

// The items BusinessDetailsCard lists, drawn with the fields above.
@Composable
private fun HeaderItem(onDismiss: () -> Unit) = BusinessDetailsHeaderItem(onDismiss = onDismiss)

/**
 * This uses the same label, placeholder and test tag as the dialog's name field, so a test can
 * find the name input in either layout.
 */
@Composable
private fun NameItem(name: MutableState<String>) = SapphireField(
    value = name.value, onChange = { name.value = it }, label = "Shop Name",
    emptyPlaceholder = "e.g. Rose Salon", testTag = "dialog_name_field", leadingIcon = Icons.Default.Star
)

// The type card opens the preset menu; the free-text field shows while Other is chosen.
@Composable
private fun TypeItem(details: BusinessDetails, type: MutableState<String>) {
    // Other mode starts on only when the saved type is non-blank and matches no preset's industry;
    // a saved custom category therefore opens with the free-text field showing. The key resets the
    // flag whenever details.businessType changes.
    val typeIsOther = remember(details.businessType) {
        mutableStateOf(details.businessType.isNotBlank() && RECEPTIONIST_PRESETS.none { it.industry == details.businessType })
    }
    // The menu flag is not keyed, so the menu stays open or closed across changes to the saved
    // type.
    val typeMenuOpen = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The card and the DropdownMenu share this Box, so the menu anchors to the card's
        // position.
        Box(modifier = Modifier.fillMaxWidth()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { openTypeMenu(typeMenuOpen) }
                    .testTag("biz_type_dropdown"),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = inputBackground)
            ) {
                TypeSelectorRow(typeIsOther = typeIsOther, type = type)
            }
            DropdownMenu(expanded = typeMenuOpen.value, onDismissRequest = { dismissTypeMenu(typeMenuOpen) }) {
                TypeMenuItems(type = type, typeIsOther = typeIsOther, typeMenuOpen = typeMenuOpen)
            }
        }
        // While Other is on, the free-text field edits the shared type holder directly; that same
        // holder is what ActionsItem saves.
        if (typeIsOther.value) {
            SapphireField(
                value = type.value, onChange = { type.value = it }, label = "Business Type / Category",
                emptyPlaceholder = "e.g. Salon & Spa", testTag = "dialog_type_field", leadingIcon = Icons.Default.LocationOn
            )
        }
    }
}

/**
 * Same order as the dialog: findings first, then the summary. Here the summary is nullable, so
 * isNullOrBlank skips both a null and a blank one.
 */
@Composable
private fun WebsiteItem(
    websiteHint: String,
    website: MutableState<String>,
    onScrape: (String) -> Unit,
    scrapeSummary: String?,
    scrapeFindings: SiteReadFindings?
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The field reads website.value and writes edits back to it, so the hint check on the next
        // line compares against the live text.
        WebsiteScrapeRow(value = website.value, onChange = { website.value = it }, onScrapeWebsite = onScrape)
        WebsiteHintText(websiteHint = websiteHint, website = website.value)
        if (scrapeFindings != null) {
            WebsiteFindingField(scrapeFindings = scrapeFindings)
        } else if (!scrapeSummary.isNullOrBlank()) {
            Text(text = scrapeSummary, color = textPrimary, fontSize = 12.sp)
        }
    }
}

/**
 * onConfirm is empty here, so Done on the address field starts no site read, unlike in
 * BusinessDetailsDialog.
 */
@Composable
private fun AddressItem(address: MutableState<String>) =
    AddressField(value = address.value, onChange = { address.value = it }, onConfirm = {})

/**
 * The hours line passes straight through; this item keeps no state of its own.
 */
@Composable
private fun HoursItem(currentHoursLine: String, onOpenCalendar: () -> Unit) =
    HoursLineRow(line = currentHoursLine, onOpenCalendar = onOpenCalendar)

/**
 * The five holders are read at click time, so the saved values are the latest the fields wrote.
 * Unlike the dialog's Save, this button does not clear focus first.
 */
@Composable
private fun ActionsItem(
    onSave: (String, String, String, String, String) -> Unit,
    name: MutableState<String>,
    type: MutableState<String>,
    phone: MutableState<String>,
    website: MutableState<String>,
    address: MutableState<String>
) {
    Button(
        onClick = { onSave(name.value, type.value, phone.value, website.value, address.value) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = sapphireDeep),
        shape = RoundedCornerShape(12.dp)
    ) {
        Text(text = "Save", color = textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
    }
}
