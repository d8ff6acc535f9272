package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.PricingPlan
import com.example.model.UserProfile
import com.example.model.VOICE_PLAN_IDS
import com.example.ui.theme.*

/**
 * "Plan & usage" modal: a `Card` inside a `Dialog`, capped to a fraction of the screen height and
 * scrolling as one surface. Shows this month's usage, the plans to move between, billing access,
 * the recordings add-on and the cancel/resume controls.
 */
@Composable
fun PlanUsageDialog(
    userProfile: UserProfile,
    plans: List<PricingPlan>,
    onChangePlan: (planId: String) -> Unit,
    onCancelPlan: () -> Unit,
    onResumePlan: () -> Unit,
    isBusy: Boolean,
    billingError: String?,
    billingNotice: String?,
    pendingCancelUntil: String?,
    cancelAtLabel: String? = null,
    // Whether there is a live subscription; without one a plan change opens a hosted checkout.
    hasSubscription: Boolean,
    // Opens Stripe's billing page (invoices, receipts, card on file).
    onManageBilling: () -> Unit = {},
    // Ready-to-print chat usage line, or null when there is none to show.
    chatUsageLine: String? = null,
    // Adds the recordings add-on (offered on Solo and Starter while recordings are locked).
    onAddRecordingsAddon: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    val currentPlan = plans.firstOrNull { it.name.equals(userProfile.planName, ignoreCase = true) }
    val currentPlanPrice = currentPlan?.priceMonthly ?: 0.0
    // A call cap marks an account with a voice line.
    val hasCallCap = userProfile.totalCalls > 0
    // A plan counts as known when it has a name and either a call cap or chat.
    val planKnown = userProfile.planName.isNotBlank() &&
        (hasCallCap || userProfile.planFeatures.chat)
    // Voice plans (or an unknown plan) get the whole voice ladder; any other known plan shows only itself.
    val onVoiceLadder = !planKnown || (currentPlan != null && currentPlan.id in VOICE_PLAN_IDS)
    val plansToShow = if (onVoiceLadder) {
        plans.filter { it.id in VOICE_PLAN_IDS }
    } else {
        listOfNotNull(currentPlan)
    }
    val badgeTextColor = if (LocalAppColors.current.isDark) EmeraldGlow else EmeraldDark
    // Choosing a plan card only opens a confirmation; nothing changes until it is confirmed.
    val pendingPlan = remember { mutableStateOf<PricingPlan?>(null) }
    // Both confirmations start unarmed again once a cancellation is made or undone.
    val cancelArmed = remember(pendingCancelUntil ?: cancelAtLabel) { mutableStateOf(false) }
    // Two-tap confirm for resuming, the same as cancelArmed.
    val resumeArmed = remember(pendingCancelUntil ?: cancelAtLabel) { mutableStateOf(false) }
    val effectiveCancelUntil = pendingCancelUntil ?: cancelAtLabel
    // The recordings add-on applies to Solo and Starter while recordings are unlocked.
    val planLower = userProfile.planName.trim().lowercase()
    val addonActive = (planLower == "solo" || planLower == "starter") && !userProfile.recordingsLocked
    val addonOffered = (planLower == "solo" || planLower == "starter") && userProfile.recordingsLocked

    // The card sizes itself, so the platform's default dialog width is turned off.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                // Cap the card to most of the screen height.
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.92f).dp)
                .clip(RoundedCornerShape(20.dp))
                .background(ObsidianBackground)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("plan_usage_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground),
        ) {
            // Every section is its own item under one spacedBy arrangement.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item {
                    // Title bar
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "Plan & usage",
                                color = TextPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "Manage your call capacity & tier",
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("close_plan_dialog_btn")
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary)
                        }
                    }
                }

                // Current Usage & This Month Summary
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(ObsidianSurface)
                            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(16.dp)),
                        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
                    ) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                text = "THIS MONTH",
                                color = SapphireAura,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp
                            )
                            Text(
                                text = if (hasCallCap) "${userProfile.callsUsed} of ${userProfile.totalCalls} calls used"
                                    else if (planKnown) "${userProfile.planName} · website chatbot"
                                    else "Usage not loaded",
                                color = LocalAppColors.current.primaryAccent,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp
                            )
                            if (hasCallCap) {
                                val callsProgress = (userProfile.callsUsed.toFloat() / userProfile.totalCalls).coerceIn(0f, 1f)
                                LinearProgressIndicator(
                                    progress = { callsProgress },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(8.dp)
                                        .clip(RoundedCornerShape(4.dp)),
                                    color = LocalAppColors.current.primaryAccent,
                                    trackColor = ObsidianCardBorder
                                )
                            }
                            val callsLeft = (userProfile.totalCalls - userProfile.callsUsed).coerceAtLeast(0)
                            Text(
                                text = if (hasCallCap) {
                                    // A zero talk-time figure adds nothing to the line.
                                    val talkClause = if (userProfile.talkMinutesUsed > 0) {
                                        " — ${userProfile.talkMinutesUsed} minutes of talk time so far"
                                    } else ""
                                    val meterClause = if (chatUsageLine != null) {
                                        " $chatUsageLine — no limit is applied to that number."
                                    } else ""
                                    "$callsLeft calls left$talkClause. This count covers the current calendar month; your plan renews on your own billing date.$meterClause"
                                } else if (planKnown) {
                                    if (chatUsageLine != null) {
                                        "$chatUsageLine. A chat plan is counted in conversations, not calls, and no limit is applied to this number. Your plan renews on your own billing date."
                                    } else {
                                        "A chat plan is counted in conversations, not calls — this month's count is on the Chatbot tab once it loads. Your plan renews on your own billing date."
                                    }
                                } else {
                                    "We haven't been able to read your plan and allowance from your account yet, so there is no usage to show."
                                },
                                color = TextSecondary,
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }

                item {
                    Text(
                        text = "Plans",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Available plan tiers, one card per item.
                items(plansToShow) { plan ->
                    PlanUsageItem(
                        plan = plan,
                        planKnown = planKnown,
                        userProfile = userProfile,
                        currentPlanPrice = currentPlanPrice,
                        isBusy = isBusy,
                        badgeTextColor = badgeTextColor,
                        pendingPlan = pendingPlan
                    )
                }

                if (!onVoiceLadder) {
                    item {
                        Text(
                            text = "Only your current plan is listed for this account.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }

                // Stripe's own billing page: invoices, receipts and the card on file.
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(ObsidianSurface)
                            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp)),
                        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Billing & invoices",
                                    color = TextPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Invoices, receipts and your card on file — Stripe's own billing page, opened over the app.",
                                    color = TextSecondary,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp
                                )
                            }
                            Button(
                                onClick = onManageBilling,
                                enabled = !isBusy,
                                modifier = Modifier
                                    .heightIn(min = 44.dp)
                                    .testTag("manage_billing_btn"),
                                shape = RoundedCornerShape(8.dp),
                                border = BorderStroke(1.dp, ObsidianBorderGlow),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = ObsidianCard,
                                    contentColor = TextPrimary
                                ),
                                contentPadding = PaddingValues(
                                    horizontal = 14.dp, vertical = 6.dp
                                )
                            ) {
                                Text(
                                    text = if (isBusy) "Working…" else "Manage billing",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }

                // The Recordings add-on, shown for Solo and Starter accounts whose recordings are unlocked.
                if (addonActive) {
                    item {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ObsidianSurface)
                                .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp)),
                            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = "Recordings add-on · $4.99/mo",
                                        color = TextPrimary,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "Playback of your call recordings on this plan. It is included free on Pro and up — move up and this charge comes off your subscription on its own.",
                                        color = TextSecondary,
                                        fontSize = 12.sp,
                                        lineHeight = 16.sp
                                    )
                                }
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(EmeraldGreen.copy(alpha = 0.15f))
                                        .border(1.dp, EmeraldGreen.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 12.dp, vertical = 6.dp)
                                ) {
                                    Text(
                                        text = "Active",
                                        color = badgeTextColor,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        softWrap = false,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }

                // The Recordings add-on on offer while recordings are locked on Solo or Starter.
                if (addonOffered) {
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ObsidianSurface)
                                .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp))
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = "Recordings add-on · $4.99/mo", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    text = "Play back your call recordings on this plan. Included free on Pro and up.",
                                    color = TextSecondary,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp
                                )
                            }
                            Button(
                                onClick = onAddRecordingsAddon,
                                enabled = !isBusy,
                                modifier = Modifier.heightIn(min = 44.dp).testTag("add_recordings_addon_btn"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = Color.White)
                            ) {
                                Text(text = "Add", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // Latest billing error, if any.
                if (billingError != null) {
                    item {
                        Text(
                            text = billingError,
                            modifier = Modifier.testTag("billing_error"),
                            color = RoseBadge,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 16.sp
                        )
                    }
                }

                // Non-error billing status.
                if (billingNotice != null) {
                    item {
                        Text(
                            text = billingNotice,
                            modifier = Modifier.testTag("billing_notice"),
                            color = TextSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 16.sp
                        )
                    }
                }

                if (!userProfile.planFeatures.chatOnly) {
                    item {
                        Text(
                            text = "Your phone number stays with your account whichever plan you pick.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }

                // Cancel card — two-tap confirm for cancelling and for undoing a cancellation.
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(ObsidianSurface)
                            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(16.dp)),
                        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
                    ) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                text = "CANCELLING",
                                color = SapphireAura,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp
                            )
                            if (effectiveCancelUntil != null) {
                                // Already scheduled: the card offers the undo.
                                Text(
                                    text = "Your cancellation is in — the line keeps answering until " +
                                        "$effectiveCancelUntil, then stops and you are not charged again. " +
                                        "Changed your mind? Resume and billing continues as before.",
                                    modifier = Modifier.testTag("cancel_pending_text"),
                                    color = TextPrimary,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp
                                )
                                if (!resumeArmed.value) {
                                    Button(
                                        onClick = { resumeArmed.value = true },
                                        enabled = !isBusy,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(48.dp)
                                            .testTag("resume_plan_btn"),
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = CyanGlow,
                                            contentColor = Color.White
                                        )
                                    ) {
                                        Text(
                                            text = "Resume my plan",
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                    }
                                } else {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Button(
                                            onClick = { resumeArmed.value = false },
                                            enabled = !isBusy,
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("keep_cancel_btn"),
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = ObsidianCard,
                                                contentColor = TextPrimary
                                            ),
                                            border = BorderStroke(1.dp, ObsidianCardBorder)
                                        ) {
                                            Text(
                                                text = "Never mind, keep the cancellation",
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                        Button(
                                            onClick = onResumePlan,
                                            enabled = !isBusy,
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("confirm_resume_btn"),
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = CyanGlow,
                                                contentColor = Color.White
                                            )
                                        ) {
                                            Text(
                                                text = if (isBusy) "Resuming…" else "Yes — resume it",
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            } else {
                                Text(
                                    text = "You can stop any time and there is no contract. Your number stays yours to take elsewhere, and your call history stays available while your account is open.",
                                    color = TextSecondary,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp
                                )
                                if (!cancelArmed.value) {
                                    Button(
                                        onClick = { cancelArmed.value = true },
                                        enabled = !isBusy,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(48.dp)
                                            .testTag("cancel_plan_btn"),
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = ObsidianCard,
                                            contentColor = TextPrimary
                                        ),
                                        border = BorderStroke(1.dp, ObsidianCardBorder)
                                    ) {
                                        Text(
                                            text = "Cancel subscription",
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                    }
                                } else {
                                    Text(
                                        text = "Cancelling stops future charges. Your line keeps answering until the end of what you've already paid for (or your trial), then goes quiet. Your number and call history stay yours.",
                                        color = TextPrimary,
                                        fontSize = 13.sp,
                                        lineHeight = 18.sp
                                    )
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Button(
                                            onClick = { cancelArmed.value = false },
                                            enabled = !isBusy,
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("keep_plan_btn"),
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = ObsidianCard,
                                                contentColor = TextPrimary
                                            ),
                                            border = BorderStroke(1.dp, ObsidianCardBorder)
                                        ) {
                                            Text(
                                                text = "Never mind, keep my plan",
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                        Button(
                                            onClick = onCancelPlan,
                                            enabled = !isBusy,
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("confirm_cancel_btn"),
                                            shape = RoundedCornerShape(10.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = RoseBadge,
                                                contentColor = Color.White
                                            )
                                        ) {
                                            Text(
                                                text = if (isBusy) "Cancelling…" else "Yes — cancel it",
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirmation before a plan change; nothing happens until it is confirmed here.
    pendingPlan.value?.let { plan ->
        val isUpgrade = plan.priceMonthly > currentPlanPrice
        AlertDialog(
            onDismissRequest = { if (!isBusy) pendingPlan.value = null },
            title = {
                Text(
                    text = "${if (isUpgrade) "Move up" else "Move down"} to ${plan.name}?",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = if (!hasSubscription) {
                        "No active subscription yet — this opens Stripe's secure checkout for ${plan.name} " +
                            "($${plan.priceLabel}/mo). Stripe hosts the card form, and nothing is charged " +
                            "until you complete it there."
                    } else {
                        "${if (isUpgrade) "Moving up to ${plan.name} ($${plan.priceLabel}/mo) — the " +
                            "difference for the rest of this month is charged today, and the ${plan.includedCalls}-call allowance applies right away." else
                            "Moving down to ${plan.name} ($${plan.priceLabel}/mo) — it applies right away, and the unused difference comes off your next invoice."}" +
                            " Still in your trial? The plan simply switches, and ${plan.name} is what starts after it."
                    },
                    color = TextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        onChangePlan(plan.id)
                        pendingPlan.value = null
                    },
                    enabled = !isBusy,
                    modifier = Modifier.testTag("confirm_plan_change_btn"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanGlow,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = when {
                            isBusy -> "Working…"
                            !hasSubscription -> "Yes — open checkout"
                            else -> "Yes — switch plan"
                        },
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPlan.value = null }, enabled = !isBusy) {
                    Text(text = "Not yet", color = TextSecondary, fontWeight = FontWeight.Medium)
                }
            },
            containerColor = ObsidianSurface
        )
    }
}

// One plan card in the dialog's plan list.
@Composable
private fun PlanUsageItem(
    plan: PricingPlan,
    planKnown: Boolean,
    userProfile: UserProfile,
    currentPlanPrice: Double,
    isBusy: Boolean,
    badgeTextColor: Color,
    pendingPlan: MutableState<PricingPlan?>
) {
    // Only a known plan can be marked as the current one.
    val isCurrent = planKnown && plan.name.equals(userProfile.planName, ignoreCase = true)
    val isUpgrade = plan.priceMonthly > currentPlanPrice

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ObsidianCard)
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp))
            .padding(16.dp)
    ) {
        Text(
            text = plan.name,
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "${plan.includedCalls} calls",
                color = TextPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.5).sp
            )
            Text(text = "/month", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 5.dp))
        }

        HorizontalDivider(
            modifier = Modifier.padding(bottom = 12.dp),
            thickness = 1.dp,
            color = ObsidianBorderGlow.copy(alpha = 0.8f)
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "$${plan.priceLabel}",
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            if (isCurrent) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(EmeraldGreen.copy(alpha = 0.15f))
                        .border(1.dp, EmeraldGreen.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(text = "Current plan", color = badgeTextColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // Choosing a plan only opens the confirmation dialog.
                OutlinedButton(
                    onClick = { pendingPlan.value = plan },
                    enabled = !isBusy,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    modifier = Modifier.heightIn(min = 48.dp).testTag("change_plan_${plan.id}_btn"),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, ObsidianBorderGlow),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = TextPrimary
                    )
                ) {
                    Text(
                        text = if (isUpgrade) "Upgrade" else "Downgrade",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
