/*
 * Renders the lead inbox as one scrolling list: a header, then exactly one of an error card, an
 * empty-state card, or one LeadCard per lead keyed by its id. Each LeadCard takes its badge colour
 * and label from leadSource(lead.page), highlights leads whose status is "new", formats the
 * submission time through niceLeadWhen and offers at most one tappable contact action. The phone
 * and email chips hand the lead off to the system dialer or mail app through intents, and any
 * failure to start them is swallowed. The empty state's button only asks the view model to switch
 * to the setup tab.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Lead
import com.example.model.LeadNetwork
import com.example.model.leadSource
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Facebook / Instagram lead inbox, shown as a list of cards.
 */
@Composable
fun LeadsScreen(uiState: AppUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Read once here and passed into every LeadCard, where it also serves as the badge colour for
    // WEB leads.
    val accent = LocalAppColors.current.primaryAccent

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Column {
                Text("Leads", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Facebook and Instagram leads, the moment they come in.",
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            }
        }

        when {
            // The error branch comes first, so while leadsLoadError is set no leads are listed,
            // even if uiState.leads still holds some; the list branch is reached only when there
            // is no error and the list is non-empty.
            uiState.leadsLoadError != null -> item {
                InfoCard {
                    Text(
                        "Could not load your leads just now: ${uiState.leadsLoadError}. " +
                            "Nothing is shown rather than risk another account's — pull to refresh to try again.",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            uiState.leads.isEmpty() -> item {
                InfoCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("No leads here yet", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "This inbox fills up when a Facebook or Instagram page is connected to your business — " +
                                "every lead form and DM lands here, worked the same way as a call. Nothing is connected " +
                                "yet, so there is nothing to show.",
                            color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp
                        )
                        // The button's only effect is a tab change through the view model; the
                        // testTag gives UI tests a fixed handle on it.
                        Button(
                            onClick = { viewModel.setTab(NavigationTab.SETUP) },
                            modifier = Modifier.testTag("leads_open_setup_btn"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ObsidianCard, contentColor = TextPrimary),
                            border = BorderStroke(1.dp, ObsidianCardBorder)
                        ) { Text("Open setup", fontSize = 13.sp) }
                    }
                }
            }
            else -> items(uiState.leads, key = { it.id }) { lead ->
                LeadCard(lead = lead, zone = ZoneId.systemDefault(), accent = accent)
            }
        }
    }
}

/**
 * Shared frame for the error and empty-state cards: the same 16dp rounded clip, surface fill and
 * 1dp border as LeadCard, with the content padded 18dp inside.
 */
@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(ObsidianSurface)
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) { Box(Modifier.padding(18.dp)) { content() } }
}

@Composable
private fun LeadCard(lead: Lead, zone: ZoneId, accent: Color) {
    val ctx = LocalContext.current
    val src = leadSource(lead.page)
    // The check ignores case, so "NEW" or "New" also count; this flag drives both the accent
    // border and the "New" badge.
    val isNew = lead.status.equals("new", ignoreCase = true)
    // Because this when is used as a value over LeadNetwork, a new network value needs its own
    // branch here before the code compiles.
    val srcColor = when (src.network) {
        LeadNetwork.FACEBOOK -> Color(0xFF1877F2)
        LeadNetwork.INSTAGRAM -> Color(0xFFE1306C)
        LeadNetwork.WEB -> accent
    }
    // New leads get a border in the accent colour at 40% alpha; all other leads get the ordinary
    // card border.
    Card(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(ObsidianSurface)
            .border(1.dp, if (isNew) accent.copy(alpha = 0.4f) else ObsidianCardBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank name falls back to "Lead"; weight(1f) gives the name all the remaining
                // width, which keeps the badge pinned to the right edge.
                Text(
                    lead.name.ifBlank { "Lead" },
                    color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                if (isNew) {
                    Box(
                        Modifier.clip(RoundedCornerShape(6.dp)).background(accent.copy(alpha = 0.18f))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) { Text("New", color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp))
                        .background(srcColor.copy(alpha = 0.15f))
                        .border(1.dp, srcColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) { Text(src.label, color = srcColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                // niceLeadWhen returns "" for a blank or unreadable stamp, so the check below
                // drops the time instead of showing an error.
                val whenLabel = niceLeadWhen(lead.submittedAt, zone)
                if (whenLabel.isNotBlank()) Text(whenLabel, color = TextMuted, fontSize = 11.sp)
            }

            if (lead.message.isNotBlank()) {
                Text(lead.message, color = TextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
            }

            // Contact: one tap to dial or email; only the first available way of
            // reaching the lead is shown.
            val phone = lead.phone.trim()
            // Trimming first makes a field of only spaces count as blank, so it falls through to
            // the next way of contact.
            val email = lead.email.trim()
            val contact = lead.contact.trim()
            if (phone.isNotBlank()) {
                ContactChip("📞 ${prettyPhone(phone)}", accent) {
                    // The tel URI keeps only digits and '+', so "(555) 123-4567" dials 5551234567;
                    // runCatching turns a failed startActivity, such as no app able to dial, into
                    // a tap that does nothing.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.filter { it.isDigit() || it == '+' }}"))) }
                }
            } else if (email.isNotBlank()) {
                ContactChip("✉ $email", accent) {
                    // As with the phone chip, a failure to find a mail app is swallowed silently.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
                }
            } else if (contact.isNotBlank()) {
                // A free-form contact value is only displayed as text, with no action attached,
                // because no intent is built for it.
                Text(contact, color = TextSecondary, fontSize = 13.sp)
            } else {
                Text("No contact details left", color = TextMuted, fontSize = 12.sp)
            }

            // CRM notes come last in muted text and appear only when non-blank.
            if (lead.crmNotes.isNotBlank()) {
                Text(lead.crmNotes, color = TextMuted, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
    }
}

@Composable
private fun ContactChip(label: String, accent: Color, onClick: () -> Unit) {
    // Clipping before background and clickable keeps the fill and the touch ripple inside the
    // rounded shape; the padding after clickable makes the whole chip tappable.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) { Text(label, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Stamps ending in "Z", containing "+", or with a hyphen past index 10 are read as offset
 * date-times. The date's own hyphens sit at indexes 4 and 7, so a later hyphen can only be a
 * negative offset such as "-05:00".
 */
private fun niceLeadWhen(iso: String, zone: ZoneId): String {
    if (iso.isBlank()) return ""
    return try {
        // A stamp with no "Z" and no offset ("+hh:mm" or "-hh:mm" after the time) is cut to its
        // first 19 characters, the "yyyy-MM-ddTHH:mm:ss" part, and read as UTC, so any fractional
        // seconds after that are dropped.
        val inst = if (iso.endsWith("Z") || iso.contains("+") || iso.lastIndexOf('-') > 10) OffsetDateTime.parse(iso).toInstant()
            else Instant.parse(iso.take(19) + "Z")
        // The instant is shown in the given zone, so 14:05 UTC in a zone one hour ahead prints as
        // 3:05 PM; the month name follows the default locale, and any parse failure, including a
        // date-only stamp, yields "".
        DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(zone).format(inst)
    } catch (t: Throwable) { "" }
}

private fun prettyPhone(raw: String): String {
    // Only one leading "1" is removed: "+1 (555) 123-4567" gives digits 15551234567, then
    // 5551234567, which is printed as "+1 555 123 4567". Any other length returns the raw input
    // unchanged, including a ten-digit number that starts with 1 and is cut to nine digits.
    val d = raw.filter { it.isDigit() }.removePrefix("1")
    return if (d.length == 10) "+1 ${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6)}" else raw
}
