/*
 * Builds the website-chatbot tab as one scrolling list of cards: the plan tier, this period's
 * conversation count, the embed snippet with a copy button, and a link to the web dashboard. Data
 * only flows in, read from AppUiState, and every action goes back out through AppViewModel:
 * loading the count, posting a notice after a copy, and opening the dashboard. ChatUsageCard is
 * stateless. It takes plain values and a refresh callback, then picks one of five messages in a
 * fixed priority order. chatEmbedSnippet builds the script tag from the account id, and the screen
 * shows or copies it only once that id is present.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.ChatUsage
import com.example.model.NoticeKind
import com.example.model.chatUsageSentence
import com.example.model.periodWord
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.WEB_DASHBOARD_URL
import androidx.compose.runtime.LaunchedEffect

/**
 * The website-chatbot screen: plan awareness, this period's conversation count,
 * the embed snippet, and a link to the web dashboard where the look is changed.
 */
@Composable
fun ChatbotScreen(uiState: AppUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Theme accent from the composition local. It colours the dashboard URL text and the chevron,
    // so both follow the active colour scheme.
    val accent = LocalAppColors.current.primaryAccent
    // Only the tier field is read here, for the starter check in the plan card.
    val features = uiState.userProfile.planFeatures
    // Captured during composition because the copy button's onClick lambda is not composable and
    // cannot read LocalContext itself.
    val context = LocalContext.current

    // Recomputed on every recomposition, even when clientId is blank. The displayed Text and the
    // clipboard copy both use this one value, so what is shown is exactly what gets pasted.
    val snippet = chatEmbedSnippet(uiState.clientId)
    // The count loads when the tab opens for a signed-in owner; Refresh loads it again.
    LaunchedEffect(uiState.isSignedIn) { if (uiState.isSignedIn && uiState.chatUsage == null) viewModel.loadChatUsage() }

    // Holds five items: header, plan card, usage card, snippet card and dashboard link. spacedBy
    // puts 16dp between cards, and the extra bottom content padding keeps the last card from
    // sitting flush against the screen edge.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            GlassHeader("💬", "Website Chatbot", "Adds a chat bubble to your own website")
        }

        // Plan awareness: the starter tier keeps the standard look.
        item {
            // The border and the card shape use the same 16dp rounded shape, so the glow outline
            // follows the card's corners. The test tag lets UI tests find this card.
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp)).testTag("chatbot_plan_card"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = "YOUR CHATBOT PLAN",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    // ifBlank treats an empty or whitespace-only plan name as not loaded and shows
                    // the placeholder instead of an empty line.
                    Text(
                        text = uiState.userProfile.planName.ifBlank { "Plan not loaded yet" },
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Exact, case-sensitive string match. Only the literal "starter" gets the
                    // standard-look message; every other tier value, including an unexpected one,
                    // gets the custom-look text.
                    Text(
                        text = if (features.tier == "starter") {
                            "Standard look on this tier — colours, shape and icon unlock on Chat Pro."
                        } else {
                            "Custom look unlocked on this tier — colours, shape and icon are yours to set."
                        },
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }

        // The card gets plain state values and a lambda instead of the ViewModel. Its Refresh
        // calls the same loadChatUsage as the launch effect above, so a manual refresh and the
        // first load follow one path.
        item {
            ChatUsageCard(
                usage = uiState.chatUsage,
                error = uiState.chatUsageError,
                isLoading = uiState.isLoadingChatUsage,
                isSignedIn = uiState.isSignedIn,
                billingPeriodKnown = uiState.billingPeriodKnown,
                onRefresh = { viewModel.loadChatUsage() }
            )
        }

        // The embed snippet.
        item {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp)).testTag("chatbot_embed_card"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
            ) {
                // Holds the header, the install instructions, and then either the snippet with its
                // copy button or a not-loaded message.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "ADD THE CHATBOT TO YOUR WEBSITE",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    Text(
                        text = "Copy the snippet and paste it into your website's HTML, anywhere before the closing </body> tag — that is the whole install. Works on Wix, WordPress, Squarespace, Shopify or any site that lets you add a small piece of HTML.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )

                    // isBlank also catches a whitespace-only id, so neither the snippet panel nor
                    // the copy button appears until a real account id has arrived.
                    if (uiState.clientId.isBlank()) {
                        // Without an account id there is no snippet worth copying.
                        Text(
                            text = "Your snippet needs your account id, and that arrives with your business row — it hasn't loaded yet.",
                            color = TextMuted,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    } else {
                        // Monospace on a recessed dark panel, so this reads as code.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(ObsidianBackground)
                                .border(1.dp, ObsidianCardBorder, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        ) {
                            // Monospace with an 18sp line height keeps the two-line script tag
                            // aligned like source code. The test tag lets tests read the exact
                            // snippet text.
                            Text(
                                text = snippet,
                                color = TextPrimary,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 18.sp,
                                modifier = Modifier.testTag("chatbot_snippet")
                            )
                        }

                        // On tap it asks the platform for the clipboard service, sets a plain-text
                        // clip holding the snippet, then posts a success notice through the
                        // ViewModel. The clip label only describes the entry; the pasted content
                        // is the snippet string.
                        Button(
                            onClick = {
                                val cm = context.getSystemService(ClipboardManager::class.java)
                                cm?.setPrimaryClip(ClipData.newPlainText("Site chatbot snippet", snippet))
                                viewModel.showNotice("Copied — paste it before </body> on every page", NoticeKind.SUCCESS)
                            },
                            modifier = Modifier.heightIn(min = 44.dp).testTag("chatbot_copy_snippet_btn"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                        ) {
                            // The 44dp minimum height set on the button gives this short label a
                            // comfortably sized tap target.
                            Text("Copy to clipboard", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Look and greeting settings live on the web dashboard.
        item {
            // The clickable modifier makes the whole card the tap target for opening the
            // dashboard. The test tag sits on that same element, so tests tap exactly what users
            // tap.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(14.dp))
                    .clickable { viewModel.openWebDashboard() }
                    .testTag("chatbot_open_dashboard_btn"),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width the chevron does not need, so
                    // long text wraps instead of pushing the icon off the row.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            text = "Change the look and greeting on the web dashboard — it also lists the websites it's allowed to run on.",
                            color = TextPrimary,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                        Text(
                            text = WEB_DASHBOARD_URL,
                            color = accent,
                            fontSize = 12.sp
                        )
                    }
                    // The content description tells screen readers what tapping the card does,
                    // since the arrow alone carries no meaning.
                    Icon(Icons.Default.ChevronRight, contentDescription = "Open the web dashboard", tint = accent)
                }
            }
        }
    }
}

/**
 * Conversations the website chatbot has had in the current period, with a
 * distinct message for each of loaded, failed, loading, signed-out and not yet loaded.
 */
@Composable
fun ChatUsageCard(
    usage: ChatUsage?,
    error: String?,
    isLoading: Boolean,
    isSignedIn: Boolean,
    billingPeriodKnown: Boolean,
    onRefresh: () -> Unit
) {
    // Accent colour for the Refresh button label and the count line, matching the rest of the
    // screen.
    val accent = LocalAppColors.current.primaryAccent
    // The word for the counted window depends on whether the billing period is known.
    val period = periodWord(billingPeriodKnown)

    // Uses the same border, shape and surface colour as the other cards on the screen, so it sits
    // in the list as one of them.
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp)).testTag("chatbot_usage_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The period word, uppercased, is the card's section label. It changes with
                // billingPeriodKnown, the same way the messages below do.
                Text(
                    text = period.uppercase(),
                    color = SapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // Refresh appears only for a signed-in owner. It is disabled while a load runs, so
                // a second tap cannot start another load, and its label switches to Counting…
                // meanwhile.
                if (isSignedIn) {
                    TextButton(onClick = onRefresh, modifier = Modifier.testTag("chatbot_usage_refresh_btn"), enabled = !isLoading) {
                        Text(
                            text = if (isLoading) "Counting…" else "Refresh",
                            color = accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            when {
                // The branches are checked top to bottom, and a loaded count wins over everything
                // else. If usage exists while a refresh is running, or an error is also set, the
                // count stays visible; only the button shows Counting…
                usage != null -> {
                    Text(
                        text = chatUsageSentence(usage, period),
                        color = accent,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("chatbot_usage_line")
                    )
                    // Explains how the number is counted, shown only alongside a real count, so it
                    // never sits next to an error or placeholder.
                    Text(
                        text = "A conversation counts once for each month it has activity in, on your website widget or on WhatsApp — a returning WhatsApp customer is one conversation in each month they message. Counted from the 1st of the month where your business is. No limit is applied to this number.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
                // Reached only when there is no count. An error outranks loading, so after a
                // failed load the failure stays on screen instead of showing a zero.
                error != null -> {
                    // A failed load shows the error instead of a zero count.
                    Text(
                        text = "${period.replaceFirstChar { it.uppercase() }}'s conversations did not load ($error), so there is no count to show here rather than a number nothing measured.",
                        color = RoseBadge,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.testTag("chatbot_usage_error")
                    )
                }
                // A load is running with no earlier count and no error, so there is nothing to
                // show yet except progress.
                isLoading -> {
                    Text(
                        text = "Counting $period's conversations…",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
                // Reached only when the owner is signed out and nothing was loaded or failed.
                // There is no Refresh button in this state, so the message points to signing in
                // instead.
                !isSignedIn -> {
                    Text(
                        text = "Sign in to see how many conversations your chatbot had $period.",
                        color = TextMuted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
                else -> {
                    // The remaining case: signed in, not loading, and neither a count nor an error
                    // exists, for example before the first load has started. It points to the
                    // Refresh button, which is shown in this state.
                    Text(
                        text = "${period.replaceFirstChar { it.uppercase() }}'s count hasn't loaded yet — tap Refresh.",
                        color = TextMuted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

/**
 * The HTML snippet that loads the chat widget for the given account id.
 */
fun chatEmbedSnippet(clientId: String): String =
    "<script src=\"https://leads.example/assets/chat-widget.js\"\n" +
        "        data-biz=\"$clientId\" async></script>"
