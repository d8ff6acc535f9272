/*
 * Holds a helper that turns a set of working-day names into short text, and the header row shown
 * above every tab. The header keeps no state of its own: what it shows comes from its parameters,
 * and every tap goes straight to a callback.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.UserProfile
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Week order with Monday first. Only these exact strings are recognised; any other name in the set
 * is dropped.
 */
private val WEEK = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** Working days in week order: a run of three or more as "Mon–Fri", otherwise listed ("Mon, Wed"). */
fun formatWorkingDays(days: Set<String>): String {
    // Walking WEEK rather than the set fixes the order and ignores unknown names.
    val ordered = WEEK.filter { it in days }
    val idx = ordered.map { WEEK.indexOf(it) }
    // True when each index is one more than the last. An empty or single-day list is trivially
    // contiguous.
    val contiguous = idx.zipWithNext().all { (a, b) -> b == a + 1 }
    // For example, Mon through Fri gives "Mon–Fri"; {Mon, Tue} gives "Mon, Tue" because two days
    // are too few for a range; {Sat, Sun, Mon} gives "Mon, Sat, Sun" because ranges do not wrap
    // past Sunday. An empty set gives an empty string.
    return if (ordered.size >= 3 && contiguous) "${ordered.first()}–${ordered.last()}" else ordered.joinToString(", ")
}

/** The bar above every tab: business name, live badge, plan, theme toggle, upgrade and sign-in. */
@Composable
fun TopHeaderBar(
    profile: UserProfile,
    businessName: String,
    isLive: Boolean,
    isDarkMode: Boolean,
    onToggleTheme: () -> Unit,
    onUpgradeClick: () -> Unit,
    onLoginClick: () -> Unit
) {
    // Test tags name the row and each control so UI tests can find them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ObsidianSurface)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("top_header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Weight 1 gives this column the width the buttons leave, so a long name is ellipsized
        // instead of pushing the buttons off screen.
        Column(Modifier.weight(1f)) {
            Text(
                businessName, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("header_business_name")
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The badge text and its tinted background use one colour, green when live and
                // muted when paused.
                Text(
                    if (isLive) "LIVE" else "PAUSED",
                    color = if (isLive) EmeraldGreen else TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background((if (isLive) EmeraldGreen else TextMuted).copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                        .testTag("header_live_badge")
                )
                // Uses the plan name, or the feature tier's label when the name is blank. If both
                // are blank, no plan text is shown.
                val plan = profile.planName.ifBlank { profile.planFeatures.label }
                if (plan.isNotBlank()) Text(plan, color = TextSecondary, fontSize = 11.sp, modifier = Modifier.testTag("header_plan"))
            }
        }
        TextButton(onClick = onUpgradeClick, modifier = Modifier.testTag("header_upgrade")) { Text("Plan") }
        // The icon and its description show the mode a tap switches to, not the current one.
        IconButton(onClick = onToggleTheme, modifier = Modifier.testTag("theme_toggle")) {
            Icon(
                if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode,
                contentDescription = if (isDarkMode) "Light mode" else "Dark mode", tint = TextSecondary
            )
        }
        IconButton(onClick = onLoginClick, modifier = Modifier.testTag("header_sign_in")) {
            Icon(Icons.Default.Person, contentDescription = "Account", tint = TextSecondary)
        }
    }
}
