/*
 * Builds a scrollable form for creating or editing one business record, and hands a new
 * BusinessDetails to onSave each time Save is pressed. The stored record is loaded once per
 * businessId from app.bizVault and seeds the field states, most of them rememberSaveable; values
 * are trimmed only when saving. A blank businessId means a new record: the header reads Add New
 * Business, the style catalog is hidden, and Save derives an id from the current time for queued
 * listings. Website reading goes out through onScrapeWebsite, and the caller's scrapeSummary and
 * scrapeFindings come back to be shown as suggestions. The phone-line flow is handed to
 * PhoneSetupSection, which reports back through callbacks that set this dialog's state.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.SiteReadFindings
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.amberLight
import com.example.ui.theme.cyanAccent
import com.example.ui.theme.inputBackground
import com.example.ui.theme.obsidianBorderGlow
import com.example.ui.theme.obsidianCard
import com.example.ui.theme.obsidianCardBorder
import com.example.ui.theme.sapphireAura
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * The opt-in is needed for ExposedDropdownMenuBox, which drives the business type picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessDetailsDialog(
    businessId: String,
    onDismiss: () -> Unit,
    onSave: (BusinessDetails) -> Unit,
    scrapeSummary: String,
    scrapeFindings: SiteReadFindings?,
    onScrapeWebsite: (String) -> Unit
) {
    // LocalAppContext supplies the app whose bizVault, industries and colours the whole dialog
    // reads. app is also a remember key below, so a different app rebuilds those cached values.
    val app = LocalAppContext.current
    // These module names are passed to checked() on every getDetails call in this dialog.
    val bizModules = remember(app) { setOf("memory", "calendar", "knowledge", "leads", "enquiries") }
    // The result is keyed on businessId, so the vault is read again only when the id changes. Null
    // from checked(bizModules) falls back to a blank BusinessDetails.
    val existing = remember(businessId) {
        // This vault read runs inside composition, on the first composition for each businessId. A
        // blank id is passed to getDetails as it is, and whatever checked() returns for it decides
        // between stored and blank values.
        app.bizVault.getDetails(businessId).checked(bizModules) ?: BusinessDetails()
    }

    // These are seeded from existing the first time only. rememberSaveable keeps the typed values
    // across recreation and does not re-read them if businessId later changes.
    var name by rememberSaveable { mutableStateOf(existing.name) }
    var phone by rememberSaveable { mutableStateOf(existing.phone) }
    var services by rememberSaveable { mutableStateOf(existing.services) }
    var bookingUrl by rememberSaveable { mutableStateOf(existing.bookingUrl) }
    // No control in this dialog writes products, so for an existing business the stored list
    // reaches Save unchanged.
    var products by rememberSaveable { mutableStateOf(existing.products) }

    // linkedMapOf keeps insertion order, so the dropdown lists the types in the order of this
    // list.
    val businessTypes = remember(app) {
        val entries = linkedMapOf<String, String>()
        // These keys are what selectedType and businessType hold; only the labels come from
        // app.industries under the "businesstype" scope. Adding a key here adds a menu option, but
        // serviceHint and the catalog check below match keys by their literal text.
        listOf("real_estate", "salon", "barbershop", "petcare", "retail_store", "takeout").forEach {
            entries[it] = app.industries.getDisplayNameForScope("businesstype", it)
        }
        entries
    }
    // A blank stored type falls back to the default option for the current industry.
    val initialType = existing.businessType.ifBlank { app.industries.getDefaultOptionKey("businesstype", app.currentIndustry) }
    // initialType is recomputed on each pass, but rememberSaveable uses it only the first time, so
    // a later change in the current industry does not move the selection.
    var selectedType by rememberSaveable { mutableStateOf(initialType) }
    // Plain remember, not rememberSaveable, so the menu opens closed after the dialog is
    // recreated.
    var typeExpanded by remember { mutableStateOf(false) }

    // Price-list edits. Adds, clears and imports are held here and only applied on Save, so nothing
    // is written to the vault under a transient "new" id.
    var priceItemsText by rememberSaveable { mutableStateOf("") }
    // placingCall and purchasingNumber are set only through PhoneSetupSection's callbacks; this
    // dialog keeps them across recreation and passes them back in.
    var placingCall by rememberSaveable { mutableStateOf(false) }
    // The pending lists and flags use plain remember, so recreation drops anything queued while
    // the saveable text fields keep their contents.
    var pendingNewListings by remember { mutableStateOf<List<PropertyListing>>(emptyList()) }
    var pendingClearListings by remember { mutableStateOf(false) }
    var pendingImports by remember { mutableStateOf<List<String>>(emptyList()) }
    // Set by PhoneSetupSection through onHeaderStatus and by the Save button.
    var headerStatus by remember { mutableStateOf<String?>(null) }

    // Style catalog (salon / barbershop / petcare). Like the price list, edits are held until Save.
    var stylesText by rememberSaveable { mutableStateOf("") }
    // In this dialog only the EXAMPLE button reads pendingStyles and only RESET ALL writes it;
    // Save takes its styles from stylesText.
    var pendingStyles by remember { mutableStateOf<List<BusinessStyle>>(emptyList()) }
    // Once RESET ALL sets this, it stays true for the life of this composition, so every later
    // Save sends a styles list even when the text parses to nothing.
    var pendingClearStyles by remember { mutableStateOf(false) }

    // Dedicated phone line for this business. The number is held locally and only written to the
    // vault on Save, so it can be set up before the id exists.
    var phoneNumber by rememberSaveable { mutableStateOf(existing.phoneNumber) }
    var purchasingNumber by rememberSaveable { mutableStateOf(false) }
    // The count is 0 for an unsaved business or when AppServiceConfig.canBuy() is false. Otherwise
    // it counts every business in the vault with a non-blank phoneNumber, not just this one.
    val onboardedCount by remember(app, businessId) {
        // derivedStateOf recomputes only when snapshot state read inside it changes; if
        // listBusinesses reads none, the count stays as first computed for this app and
        // businessId.
        derivedStateOf {
            // Example: an existing id, canBuy() true, and three stored businesses of which two
            // have a phone number gives 2, so createEmptyExisting below becomes 1.
            if (businessId.isBlank() || !AppServiceConfig.canBuy()) 0
            else app.bizVault.listBusinesses()
                .count { (_, d) -> !d.phoneNumber.isNullOrBlank() }
        }
    }
    // The value is 1 for a new business, or when at least one business already has a dedicated
    // number, and 0 otherwise. It is passed straight to PhoneSetupSection.
    val createEmptyExisting = if (businessId.isBlank() || onboardedCount > 0) 1 else 0

    // When a website is already on file for this business, the field opens with it filled.
    val savedWebsite = remember(businessId) {
        // Null covers a new business, a null result from checked(), and a record with no website.
        if (businessId.isBlank()) null
        else app.bizVault.getDetails(businessId).checked(bizModules)?.website
    }
    // The first matching branch wins. A new business, or one where no business has a dedicated
    // number yet, gets an empty hint. In that case no hint is shown at all.
    val websiteHint = remember(businessId) {
        // This is remembered on businessId alone, so the hint keeps its first text even if
        // onboardedCount or the vault changes later, until the id changes.
        when {
            // Example: onboardedCount is 0 whenever canBuy() is false, so in that case every
            // business gets an empty hint, whatever state its website is in.
            businessId.isBlank() || onboardedCount <= 0 -> ""
            savedWebsite != null ->
                "Already clear — reading it again updates what the AI knows"
            // A fallback is only reported when no website was returned by getDetails. The wording
            // then depends on whether the update manifest already holds a non-blank URL for this
            // id.
            app.bizVault.hasWebsiteFallback(businessId) ->
                if (WebsiteUpdateManifest.getProfile(businessId)
                        ?.websiteUrl?.isNotBlank() == true
                ) "Website could not be read fully — re-enter it (the AI still has what it learned)"
                else "Website could not be read fully — enter it to save"
            else ->
                "A website is not saved yet — enter it and save"
        }
    }
    // Keyed on businessId, so switching business resets the field. A website on the loaded details
    // wins over savedWebsite, and the field falls back to empty.
    var website by remember(businessId) {
        mutableStateOf(existing.website ?: savedWebsite.orEmpty())
    }

    // This is the placeholder for the services field. An unknown type gets the generic
    // one-per-line hint.
    val serviceHint = remember(selectedType) {
        // Only the six literal keys get their own hint. A stored type outside that list, or a
        // default key from app.industries that is not one of them, falls through to the generic
        // text.
        when (selectedType) {
            "real_estate" -> "25+ listings, prices, amenities, HOA fees..."
            "salon" -> "Hair color, nail art, braids, blowout..."
            "barbershop" -> "Fade, beard trim, line-up, hot towel shave..."
            "petcare" -> "Grooming, walking, boarding, vet visits..."
            "retail_store" -> "Opening hours, store location, returns, sizing..."
            "takeout" -> "Menu, pricing, delivery radius, promos..."
            else -> "Services... (1 per line)"
        }
    }

    // Existing property listings + the seed template, so operators see the import-able shape inline.
    val listingActions by remember(businessId, selectedType) {
        derivedStateOf {
            // Only real_estate reads listings from the vault. Every other type yields an empty
            // list.
            if (selectedType == "real_estate") app.bizVault.listListings(businessId) else emptyList()
        }
    }
    // This uses the same "name – $price – duration" shape that parseStyles reads. It parses to
    // three styles: 45/30, 25/20 and 65/60.
    val stylesExample = "Haircut – \$45 – 30 min\nBeard Trim – \$25 – 20 min\nFull Set – \$65 – 60 min"

    // Each non-blank line becomes one style. En and em dashes are turned into hyphens before
    // splitting, so "Haircut – $45 – 30 min" gives the parts "Haircut", "$45" and "30 min", which
    // parse to price 45 and duration 30. A line with only a name, such as "Blowout", gets price 0
    // and the default of 30 minutes. A hyphen inside a name also splits it, so only the text
    // before that hyphen becomes the label.
    fun parseStyles(raw: String): List<BusinessStyle> =
        raw.split("\n")
            .mapNotNull { line ->
                val s = line.trim().ifBlank { return@mapNotNull null }
                // "Name – $price – duration" / "Name - $price - 30 min" / plain "Name"
                val cleaned = s.replace("–", "-").replace("—", "-")
                // Blank pieces are dropped, so "Name -- $40" still splits into two parts. A line
                // made only of dashes leaves no parts and is skipped.
                val parts = cleaned.split("-").map(String::trim).filter(String::isNotBlank)
                    .ifEmpty { return@mapNotNull null }
                // Example: "Color - 2 hr - $120" gives the label Color; "2 hr" sets duration 120
                // and "$120" sets price 120, so the order of the tokens after the name does not
                // matter.
                val label = parts[0]
                var price = 0
                var duration = 30
                // Every token after the name is checked, and a later token of the same kind
                // overwrites an earlier one, so "Trim - $40 - $50" ends with price 50.
                parts.drop(1).forEach { tok ->
                    val lower = tok.lowercase()
                    // Only the digits are kept, at most six of them, so the value never exceeds
                    // 999999 and always fits an Int. "$1,200" reads as 1200. A token with no
                    // digits gives 0, and the checks below then keep the default.
                    val num = tok.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0
                    // Example: "price 40" counts as a price through the contains check, with no
                    // dollar sign needed, while a bare "40" matches neither branch and is dropped.
                    when {
                        // The price test runs first, so a token that both starts with "$" and
                        // mentions "min" counts as a price. A zero never overwrites the current
                        // value.
                        lower.startsWith("\$") || lower.contains("price") -> if (num > 0) price = num
                        // "hour" and "hr" multiply by 60, so "2 hr" gives 120 minutes and "45 min"
                        // stays 45. A token that matches neither branch, such as a second piece of
                        // a hyphenated name, is ignored.
                        lower.contains("min") || lower.contains("hour") || lower.contains("hr") ->
                            if (num > 0) duration = if (lower.contains("hour") || lower.contains("hr")) num * 60 else num
                    }
                }
                // Lines keep their order and names are not de-duplicated, so two lines with the
                // same name give two styles.
                BusinessStyle(name = label, priceUsd = price, durationMin = duration)
            }

    // Each section is a separate lazy item, so a section scrolled out of view leaves composition.
    // Plain remember inside an item, such as hintedWebsite and the facts expander, starts over
    // when it comes back. The rememberSaveable fields declared above the list are unaffected.
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    // The title is fixed English text for a new business and an app.industries
                    // string for an existing one.
                    Text(
                        text = if (businessId.isBlank()) "Add New Business" else app.industries.getStringForKey("editBusiness"),
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = app.industries.getStringForKey("configureDesc"),
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
                // Closing does not call onSave, so edits not yet saved are not handed back.
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("dismiss_bizdetails_btn")) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = textSecondary)
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = app.industries.getStringForKey("businessTypeLabel"),
                    color = sapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // onExpandedChange passes the requested state straight through, so tapping the
                // read-only field toggles the menu.
                ExposedDropdownMenuBox(
                    expanded = typeExpanded,
                    onExpandedChange = { expand -> typeExpanded = expand }
                ) {
                    // The field shows the display label for the key. A key missing from
                    // businessTypes shows the raw key instead.
                    OutlinedTextField(
                        value = businessTypes[selectedType] ?: selectedType,
                        onValueChange = { value -> if (value.isNotBlank()) selectedType = value },
                        readOnly = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor()
                            .clip(RoundedCornerShape(10.dp))
                            .background(inputBackground)
                            .testTag("dropdown_bizdetails_type_btn"),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedBorderColor = cyanAccent,
                            unfocusedBorderColor = obsidianCardBorder
                        ),
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) }
                    )
                    ExposedDropdownMenu(
                        expanded = typeExpanded,
                        onDismissRequest = { typeExpanded = false },
                        modifier = Modifier.background(obsidianCard)
                    ) {
                        // Each option's test tag ends with the raw key, for example
                        // "bizdetails_option_salon".
                        businessTypes.forEach { (industryKey, displayLabel) ->
                            DropdownMenuItem(
                                text = { Text(text = displayLabel, color = textPrimary) },
                                onClick = {
                                    selectedType = industryKey
                                    typeExpanded = false
                                },
                                modifier = Modifier.testTag("bizdetails_option_$industryKey")
                            )
                        }
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = app.industries.getStringForKey("businessNameLabel"),
                    color = sapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { value -> name = value },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(inputBackground)
                        .testTag("biz_name_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = cyanAccent,
                        unfocusedBorderColor = obsidianCardBorder
                    )
                )
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = "YOUR OWN PHONE",
                    color = sapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // The same phone value is passed to PhoneSetupSection, so edits here are visible
                // to it before any save.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { value -> phone = value },
                    placeholder = { Text(text = app.industries.getStringForKey("phonePlaceholder", "(313) 555-1000")) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(inputBackground)
                        .testTag("biz_phone_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = cyanAccent,
                        unfocusedBorderColor = obsidianCardBorder
                    )
                )
                Text(
                    text = "The number you already have for this business \u2014 the one you tell people to call. Leave this blank if you don't want a separate number for the AI yet.",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        // The four callbacks only set this dialog's local state. PhoneSetupSection also receives
        // the live name and type, the loaded record, and createEmptyExisting as worked out above.
        item {
            // Every unsaved business uses the same draft key, "biz_details_new". A saved one uses
            // its own id.
            PhoneSetupSection(
                phoneNumber = phoneNumber,
                placingCall = placingCall,
                purchasingNumber = purchasingNumber,
                businessId = businessId,
                businessName = name,
                phone = phone,
                selectedType = selectedType,
                existingBusiness = existing,
                businessDetailsDraftKey = "biz_details_${businessId.ifBlank { "new" }}",
                onPlaceCall = { value -> placingCall = value },
                onPurchaseNumber = { value -> purchasingNumber = value },
                onPhoneNumberChange = { value -> phoneNumber = value },
                onHeaderStatus = { value -> headerStatus = value },
                createEmptyExisting = createEmptyExisting
            )
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = "BOOKING URL",
                    color = sapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // The URL is kept as typed while editing; Save trims it and turns an empty result
                // into null, which BusinessDetails then stores as an empty string.
                OutlinedTextField(
                    value = bookingUrl,
                    onValueChange = { value -> bookingUrl = value },
                    placeholder = { Text("https://book.example.com", color = textSecondary) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(inputBackground)
                        .testTag("booking_url_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = cyanAccent,
                        unfocusedBorderColor = obsidianCardBorder
                    )
                )
                Text(
                    text = "Optional. Where the AI can send someone to book online \u2014 &cidx=appraiser in it shows only your appraiser's own booking page.",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = app.industries.getStringForKey("servicesLabel"),
                    color = sapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // This is free text with no parsing here; Save sends it trimmed as one string, and
                // the placeholder follows selectedType through serviceHint.
                OutlinedTextField(
                    value = services,
                    onValueChange = { value -> services = value },
                    placeholder = { Text(text = serviceHint, color = textSecondary) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(inputBackground)
                        .testTag("biz_services_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = cyanAccent,
                        unfocusedBorderColor = obsidianCardBorder
                    )
                )
                Text(
                    text = "AI uses this plain text to answer any question about your people, rates, and offerings.",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        // The style catalog only appears once the business has an id, and never for real_estate,
        // retail_store or takeout.
        if (businessId.isNotBlank() && selectedType !in listOf("real_estate", "retail_store", "takeout")) {
            // stylesText starts empty and is not filled from existing.styles, so this box opens
            // blank even for a business with saved styles.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "STYLE CATALOG",
                                color = sapphireAura,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                            Text(
                                text = "What she can quote and book. name – price – duration, one per line.",
                                color = Color.Gray,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                    OutlinedTextField(
                        value = stylesText,
                        onValueChange = { value -> stylesText = value },
                        placeholder = { Text(text = stylesExample, color = textSecondary) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(inputBackground)
                            .testTag("bizdetails_styles_text"),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedBorderColor = cyanAccent,
                            unfocusedBorderColor = obsidianCardBorder
                        )
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // This writes the pending styles back in the format parseStyles reads, one
                        // per line. It shows the example instead when nothing is pending.
                        Button(
                            onClick = {
                                stylesText = pendingStyles.joinToString("\n") { s ->
                                    "${s.name} – \$${s.priceUsd} – ${s.durationMin} min"
                                }
                                if (pendingStyles.isEmpty()) {
                                    // This replaces whatever was typed. Example: one pending style
                                    // named Haircut at 45 and 30 minutes writes "Haircut – $45 –
                                    // 30 min", which parseStyles reads back to the same values.
                                    stylesText = stylesExample
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("bizdetails_load_styles_example_btn"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = inputBackground,
                                contentColor = textPrimary
                            ),
                            border = BorderStroke(1.dp, obsidianBorderGlow),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text(text = "EXAMPLE", fontSize = 11.sp, maxLines = 1) }
                        // This only marks the catalog for clearing and drops the pending styles.
                        // Per the note above, the clear is held until Save.
                        Button(
                            onClick = {
                                pendingClearStyles = true
                                pendingStyles = emptyList()
                            },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("bizdetails_clear_legacy_btn"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0x33FF4444),
                                contentColor = Color(0xFFFF4444)
                            ),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text(text = "RESET ALL", fontSize = 11.sp, maxLines = 1) }
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = "WEBSITE",
                    color = sapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // The value the field held when the hint appeared; a retype hides the hint.
                var hintedWebsite by remember { mutableStateOf("") }
                // This captures the field's value each time the hint text changes. The hint is
                // then shown only while the field still holds that exact value.
                LaunchedEffect(websiteHint) {
                    // A blank hint captures nothing, so hintedWebsite keeps its earlier value.
                    if (websiteHint.isNotBlank()) {
                        hintedWebsite = website
                    }
                }
                // Unlike most fields here, website uses plain remember rather than
                // rememberSaveable, so typed text is not restored after recreation.
                OutlinedTextField(
                    value = website,
                    onValueChange = { value -> website = value },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(inputBackground)
                        .testTag("biz_website_input"),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = cyanAccent,
                        unfocusedBorderColor = obsidianCardBorder
                    )
                )
                // Values over 28 characters after trimming also get spelled out in full below the
                // field.
                if (website.trim().length > 28) {
                    // width-capped fields truncate, so spell out the full value someone can read
                    Text(
                        text = "Full address: ${website.trim()}",
                        color = textSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.testTag("website_full_value")
                    )
                }
                // Any edit makes website differ from hintedWebsite and hides the hint. Retyping
                // the original value brings it back.
                if (websiteHint.isNotBlank() && website == hintedWebsite) {
                    Text(
                        text = websiteHint,
                        color = amberLight,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("website_hint")
                    )
                }
                Text(
                    text = "It can send callers here — and it can read it, so you do not have to type your services and hours in by hand.",
                    color = textSecondary,
                    fontSize = 12.sp
                )
                // The read result does not come back through this call; the dialog shows it only
                // when the caller passes new scrapeSummary and scrapeFindings.
                Button(
                    onClick = { onScrapeWebsite(website) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .testTag("scrape_website_btn"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = obsidianCard,
                        contentColor = textPrimary
                    ),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, obsidianBorderGlow)
                ) {
                    Text(
                        text = when {
                            // The order matters. Only AppServiceConfig enables the "read" label,
                            // and SiteReaderConfig alone just shows the warming-up label. The
                            // button calls onScrapeWebsite with whatever is typed in all three
                            // cases.
                            AppServiceConfig.isSiteReaderEnabled() -> "READ MY WEBSITE"
                            SiteReaderConfig.isEnabled -> "WEBSITE READER WARMING UP…"
                            else -> "COMING SOON — FILLS IN FOR YOU"
                        },
                        color = cyanAccent,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
                // The whole found-card, findings included, stays hidden while scrapeSummary is
                // blank, even if scrapeFindings is not null.
                if (scrapeSummary.isNotBlank()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(cyanAccent.copy(alpha = 0.08f))
                            .border(1.dp, cyanAccent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                            .padding(10.dp)
                            .testTag("scrape_summary_card"),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "WHAT IT FOUND",
                            color = LocalAppColors.current.primaryAccent,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Text(text = scrapeSummary, color = textPrimary, fontSize = 12.sp)
                        // Per-field evidence — so someone can tell a real read from the default
                        // fill when every field lands on the fallback.
                        scrapeFindings?.let { f ->
                            Spacer(Modifier.height(2.dp))
                            // Each ScrapeSection shows its text as one block, or its empty message
                            // when the text is blank.
                            ScrapeSection(
                                "SERVICES & PRICES", f.details,
                                "No services or prices found on the site", "scrape_details_section"
                            )
                            // Facts come as a list rather than one string, so they get bullets and
                            // a collapse line instead of a ScrapeSection.
                            Column(
                                modifier = Modifier.fillMaxWidth().testTag("scrape_knowledge_section"),
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                Text(
                                    text = "FACTS IT PICKED UP", color = sapphireAura,
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp
                                )
                                // An empty list shows the fallback line instead of bullets.
                                if (f.knowledge.isEmpty()) {
                                    Text(
                                        text = "No facts found on the site",
                                        color = textSecondary, fontSize = 12.sp
                                    )
                                } else {
                                    // Collapsed by default so the card does not dominate the form;
                                    // tap to show the rest. Fresh each read.
                                    var expanded by androidx.compose.runtime.remember(f) {
                                        androidx.compose.runtime.mutableStateOf(false)
                                    }
                                    // Six facts are shown while collapsed. With 10 facts, 6 appear
                                    // and the line below reads "+4 more".
                                    val shown = if (expanded) f.knowledge else f.knowledge.take(6)
                                    shown.forEach { fact ->
                                        Text(text = "• $fact", color = textPrimary, fontSize = 12.sp)
                                    }
                                    // This is zero once expanded, or when there are six facts or
                                    // fewer, so the tap line disappears.
                                    val hidden = f.knowledge.size - shown.size
                                    if (hidden > 0) {
                                        // There is no collapse: once tapped, the list stays open
                                        // until a new findings object resets expanded through the
                                        // remember(f) key.
                                        Text(
                                            text = "+$hidden more — tap to see them",
                                            color = cyanAccent, fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier
                                                .clickable { expanded = true }
                                                .testTag("scrape_knowledge_more")
                                        )
                                    }
                                }
                            }
                            ScrapeSection(
                                "OPENING HOURS", f.hours,
                                "No opening hours found on the site", "scrape_hours_section"
                            )
                            // A blank phone falls through to ScrapeSection's empty text. Otherwise
                            // phoneFilledField decides whether to say the number was copied into
                            // the phone field or left out.
                            val phoneText = when {
                                f.phone.isBlank() -> ""
                                f.phoneFilledField -> "${f.phone} — put in Your own phone above"
                                else -> "${f.phone} — your own phone box already had a number, so I left it alone"
                            }
                            ScrapeSection(
                                "PHONE ON THE SITE", phoneText,
                                "No phone number found on the site", "scrape_phone_section"
                            )
                            // Point people at what save will actually store.
                            Text(
                                text = "These are suggestions read off your site — nothing is saved yet. " +
                                    "Tap Save details and the services and facts go into her knowledge, so she can " +
                                    "answer with them on calls. Hours are set in Calendar & Availability, not here.",
                                color = textSecondary, fontSize = 11.sp,
                                modifier = Modifier.testTag("scrape_save_note")
                            )
                        }
                    }
                }
            }
        }

        item {
            // Each press builds one BusinessDetails from the current fields and calls onSave. The
            // dialog neither closes nor clears itself, so pressing again sends another record
            // built from the same fields.
            Button(
                enabled = true,
                onClick = {
                    val finalId = if (businessId.isBlank()) "desk_${System.currentTimeMillis()}" else businessId

                    // Flush any queued price-list edits under the definitive id, so create + list can
                    // never desync (a SKU without its business detail, or vice versa).
                    var finalProducts: List<PropertyListing> = products
                    if (businessId.isBlank()) {
                        // Queued listings are only re-keyed to the final id when the business is
                        // being created. For an existing id, products is saved as it stands.
                        val appended = pendingNewListings.map { l -> l.copy(businessId = finalId) }
                        if (appended.isNotEmpty()) {
                            finalProducts = finalProducts + appended
                        }
                    }

                    val fieldsOk = true
                    if (fieldsOk) {
                        // Text fields are trimmed before saving. A blank booking URL or website is
                        // stored as null rather than as an empty string. The styles are those in
                        // the text (EXAMPLE writes the pending ones there); none after RESET ALL
                        // clears the catalog, and null leaves it as it is.
                        onSave(
                            BusinessDetails(
                                name = name.trim(),
                                phone = phone.trim(),
                                services = services.trim(),
                                products = finalProducts,
                                businessType = selectedType,
                                phoneNumber = phoneNumber.trim(),
                                bookingUrl = bookingUrl.trim().ifEmpty { null },
                                website = website.trim().ifEmpty { null },
                                styles = parseStyles(stylesText).takeIf { it.isNotEmpty() || pendingClearStyles }
                            )
                        )
                        headerStatus = if (fieldsOk) {
                            "SAVED SUCCESSFULLY"
                        } else {
                            "PLEASE FIX FIELDS ABOVE"
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("save_bizdetails_btn"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = app.appColors.primaryAccent,
                    contentColor = Color(0xFF050816)
                ),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(
                    text = app.industries.getStringForKey("saveChanges"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = Color(0xFF050816)
                )
            }
        }
    }
}

/**
 * Draws a title with either the text or, when the text is blank, the given empty message. The tag
 * lets tests find each section.
 */
@Composable
private fun ScrapeSection(title: String, text: String, emptyText: String, tag: String) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = title,
            color = sapphireAura,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
        // isBlank also treats whitespace as empty, so callers can pass an empty string for
        // "nothing found", as the phone section does.
        if (text.isBlank()) {
            Text(text = emptyText, color = textSecondary, fontSize = 12.sp)
        } else {
            Text(text = text, color = textPrimary, fontSize = 12.sp)
        }
    }
}
