/*
 * Renders a full-screen wall where an owner who has signed in either moves on to billing or signs
 * out. The composable finds the owner's plan by name in the supplied list and sets one flag from
 * that plan's id. The flag switches the body text, the main button label and the footnote between
 * checkout wording and free-trial wording. It keeps no state of its own. Both buttons only call
 * the caller's callbacks, so the caller decides what happens next.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.model.PricingPlan
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Wall shown to an owner before the trial or checkout starts.
 *
 * Continue → [onStartTrial]. Sign out → [onSignOut].
 */
@Composable
fun TrialWallScreen(
    businessName: String,
    plans: List<PricingPlan>,
    /** Name of the plan the owner picked. */
    planName: String,
    onStartTrial: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalAppColors.current
    // The wall follows the owner's chosen plan: chat plans are charged at checkout with
    // no free trial, so they get checkout copy instead of trial copy.
    val plan = plans.firstOrNull { it.name.equals(planName, ignoreCase = true) }
    // The name match ignores case, so "pro" finds "Pro", and with duplicate names the first one
    // wins. The flag is true only when a plan matched and its id starts with "chat". A missing
    // plan or a null id gives false, so an unmatched name falls back to trial wording.
    val isChatOwner = plan?.id?.startsWith("chat") == true

    // Fills the screen with the dark background and centres the column both ways, keeping 24dp of
    // padding from every edge.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Applying widthIn before fillMaxWidth caps the column at 460dp on wide screens but lets
        // it fill narrower ones.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo on a white badge.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                // A 44dp image inside the 56dp badge leaves a 6dp white margin on each side.
                Image(
                    painter = painterResource(R.drawable.alg_logo),
                    contentDescription = "Northwind Outreach",
                    modifier = Modifier.size(44.dp)
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "NORTHWIND OUTREACH",
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
                color = colors.primaryAccent,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(14.dp))

            // ifBlank covers both empty and whitespace-only names, so "  " becomes "Your
            // receptionist is ready".
            Text(
                text = "${businessName.ifBlank { "Your receptionist" }} is ready",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = buildString {
                    // The extra null check lets the compiler smart-cast plan to non-null in this
                    // branch. The Boolean alone cannot carry that fact.
                    if (isChatOwner && plan != null) {
                        // The first $ is a literal dollar sign and the second starts the template.
                        // A priceLabel of "49" on plan "Pro" reads "$49/mo on Pro".
                        append("One step left: checkout. Your website chatbot is $${plan.priceLabel}/mo on ${plan.name}")
                        append(" — your first month is charged today (no free trial on chatbot plans), and you can cancel from this dashboard any time.")
                    } else {
                        append("One step left: start your 7-day free trial and your receptionist begins answering. ")
                        append("Nothing is charged today")
                        // The price clause appears only when a plan matched. Otherwise the
                        // sentence runs from "Nothing is charged today" straight to ", and you can
                        // cancel…".
                        if (plan != null) append(" — after the trial it's $${plan.priceLabel}/mo on ${plan.name}")
                        append(", and you can cancel from this dashboard any time.")
                    }
                },
                fontSize = 14.sp,
                lineHeight = 20.sp,
                color = TextSecondary,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Every owner taps this same button, which calls onStartTrial. Only its label changes
            // with the plan type, so the caller must route chat owners to checkout itself. The
            // test tag lets UI tests find the button.
            Button(
                onClick = onStartTrial,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CyanGlow,
                    contentColor = Color.White
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("trial_wall_start_btn")
            ) {
                Text(
                    text = if (isChatOwner) "Continue to checkout →" else "Start my free trial →",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Uses the same flag as the body and button, so all three stay in step: chat owners
            // see renewal wording and everyone else sees trial wording.
            Text(
                // Chatbot checkout has no free trial.
                text = if (isChatOwner) "Renews monthly — cancel anytime." else
                    "7-day free trial, then it renews on the cycle you pick at checkout — " +
                    "cancel anytime before it starts.",
                fontSize = 12.sp,
                lineHeight = 16.sp,
                color = TextMuted,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Calls onSignOut directly with no confirmation step. The test tag lets UI tests find
            // this button.
            TextButton(
                onClick = onSignOut,
                modifier = Modifier.testTag("trial_wall_signout_btn")
            ) {
                Text(text = "Sign out", color = TextSecondary)
            }
        }
    }
}
