package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.example.data.SupabaseApi
import com.example.ui.components.formatWorkingDays
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

/**
 * The setup tab: the current business details, call forwarding, availability, Google Calendar and
 * calendar feed, compliance settings and plan, each with its way in.
 */
@Composable
fun SetupScreen(uiState: AppUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Back from Google's consent page in the browser: the row says whether the calendar is connected.
    LifecycleResumeEffect(Unit) {
        viewModel.refreshGoogleConnection()
        onPauseOrDispose { }
    }
    val details = uiState.businessDetails
    val av = uiState.availabilityConfig
    val forwarding = uiState.forwardingSettings
    val calendar = uiState.integrations.find { it.type == "CALENDAR" }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 10.dp, bottom = 36.dp)
            .testTag("setup_screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        GlassHeader("⚙️", "Setup", "Your business, your line and what it connects to")

        uiState.liveApplied?.let { Text(it, color = EmeraldGreen, fontSize = 12.sp, modifier = Modifier.testTag("setup_live_applied")) }

        SetupCard("YOUR BUSINESS") {
            Value(details.businessName, "setup_business_name")
            Value(details.businessType)
            Value(details.ownPhone.ifBlank { "No phone yet" })
            Value(details.website.ifBlank { "No website yet" })
            Value(details.address.ifBlank { "No address yet" })
            SetupButton("Edit business details", "setup_business_btn") { viewModel.openBusinessDetailsDialog() }
        }

        SetupCard("CALL FORWARDING") {
            Value(forwarding.forwardMode)
            Value("Forwards to ${forwarding.forwardToNumber.ifBlank { "no number yet" }}")
            Value(forwarding.gsmCode.ifBlank { "No code to dial yet" }, "setup_forwarding_code")
            SetupButton("Change forwarding", "setup_forwarding_btn") { viewModel.openCallForwardingDialog() }
        }

        SetupCard("CALENDAR & AVAILABILITY") {
            Value(
                if (av.workingDays.isEmpty()) "No working days"
                else "${formatWorkingDays(av.workingDays)} · ${av.startTime} – ${av.endTime}",
                "setup_hours_line"
            )
            // Days with hours of their own, one line each.
            av.dayHours.filterKeys { it in av.workingDays }.forEach { (day, hours) -> Value("$day · ${hours.first} – ${hours.second}") }
            Value("${av.slotDurationMinutes} min slots · ${av.bufferMinutes} min buffer")
            Value(av.timeZone)
            SetupButton("Edit availability", "setup_availability_btn") { viewModel.openCalendarSyncDialog() }
        }

        SetupCard("GOOGLE CALENDAR") {
            Value(calendar?.lastSyncStatus ?: "Not connected", "setup_google_status")
            if (calendar?.isConnected == true) {
                SetupButton("Disconnect", "setup_google_disconnect_btn") { viewModel.disconnectGoogleCalendar() }
            } else {
                SetupButton("Connect Google Calendar", "setup_google_connect_btn") { viewModel.connectGoogleCalendar() }
            }
            Text("Calendar feed link — subscribe to it from any calendar app", color = TextSecondary, fontSize = 12.sp)
            Value(
                if (uiState.calToken.isBlank()) "No feed link yet" else "${SupabaseApi.BASE_URL}/cal/${uiState.calToken}.ics",
                "setup_cal_feed_link"
            )
            SetupButton(
                if (uiState.isCalTokenRotating) "Making a new link…" else "New link (the old one stops working)",
                "setup_rotate_feed_btn",
                enabled = !uiState.isCalTokenRotating
            ) { viewModel.rotateCalendarFeedLink() }
        }

        ComplianceCard(uiState, viewModel)

        SetupCard("PLAN & BILLING") {
            Value(uiState.userProfile.planName.ifBlank { "Plan not loaded yet" })
            SetupButton("Plan and billing", "setup_plan_btn") { viewModel.openPlanUpgradeDialog() }
        }
    }
}

// Recording statement, live transfer number and CRM webhook URL, as the client row holds them.
@Composable
private fun ComplianceCard(uiState: AppUiState, viewModel: AppViewModel) {
    val compliance = uiState.complianceSettings
    var statement by remember(compliance.pipedaStatement) { mutableStateOf(compliance.pipedaStatement) }
    var transfer by remember(compliance.transferPhoneNumber) { mutableStateOf(compliance.transferPhoneNumber) }
    var webhook by remember(compliance.webhookUrl) { mutableStateOf(compliance.webhookUrl) }
    SetupCard("COMPLIANCE & CRM") {
        SetupField(statement, { statement = it }, "Recording statement", "setup_recording_statement_field")
        SetupField(transfer, { transfer = it }, "Live transfer number", "setup_transfer_number_field")
        SetupField(webhook, { webhook = it }, "CRM webhook URL", "setup_webhook_url_field")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SetupButton("Save", "setup_compliance_save_btn") { viewModel.updateComplianceSettings(statement, transfer, webhook) }
            SetupButton("Send test ping", "setup_test_webhook_btn") { viewModel.testCrmWebhook(webhook) }
        }
    }
}

@Composable
private fun SetupCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            content()
        }
    }
}

@Composable
private fun Value(text: String, tag: String = "") {
    Text(text, color = TextPrimary, fontSize = 14.sp, modifier = if (tag.isEmpty()) Modifier else Modifier.testTag(tag))
}

@Composable
private fun SetupButton(label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.testTag(tag),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ObsidianCard, contentColor = TextPrimary),
        border = BorderStroke(1.dp, ObsidianCardBorder)
    ) { Text(label, fontSize = 13.sp) }
}

@Composable
private fun SetupField(value: String, onChange: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = CyanAccent,
            unfocusedBorderColor = ObsidianCardBorder
        )
    )
}
