/*
 * Draws the app shell from the view model's state: a sign-in screen, a trial wall, or the main
 * layout with navigation, the screen for the current tab, and any open dialogs stacked above it.
 * The composable keeps almost no state of its own. Which screen, tab and dialogs appear is decided
 * only by uiState flags and nullable fields, and every user action goes back to the view model
 * through a lambda. A transient notice is cleared by a timed effect. It is drawn as a banner in
 * the main window and, while any dialog is open, drawn again in a separate top-anchored window so
 * it stays visible above that dialog.
 */
package com.example.ui

import android.view.Gravity
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import com.example.model.AppNotice
import com.example.model.NoticeKind
import com.example.model.chatUsageSentence
import com.example.model.periodWord
import com.example.ui.components.AppBottomNavBar
import com.example.ui.components.AppNavRail
import com.example.ui.components.TopHeaderBar
import com.example.ui.components.formatWorkingDays
import com.example.ui.dialogs.AddAppointmentDialog
import com.example.ui.dialogs.AppointmentDetailDialog
import com.example.ui.dialogs.BusinessDetailsDialog
import com.example.ui.dialogs.CalendarSyncDialog
import com.example.ui.dialogs.CallDetailDialog
import com.example.ui.dialogs.CallForwardingDialog
import com.example.ui.dialogs.FollowUpTimeDialog
import com.example.ui.dialogs.PlanUsageDialog
import com.example.ui.dialogs.SignInDialog
import com.example.ui.dialogs.SimulatedCallDialog
import com.example.ui.dialogs.TalkToCourtneyDialog
import com.example.ui.dialogs.VoiceConfigurationDialog
import com.example.ui.screens.CallsScreen
import com.example.ui.screens.ChatbotScreen
import com.example.ui.screens.CourtneyScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LeadsScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.SetupScreen
import com.example.ui.screens.TrialWallScreen
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextPrimary
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab

import kotlinx.coroutines.delay

/**
 * Each new uiState recomposes this function, and it re-decides from scratch which gate or layout
 * to show. The gates run in a fixed order: sign-in first, then subscription, then the main shell.
 */
@Composable
fun AppContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // collectAsState turns the view model's flow into Compose state, so reading any field below
    // subscribes this composable to later emissions.
    val uiState by viewModel.uiState.collectAsState()

    // Transient top notice — show any viewmodel notice for a few seconds, then clear it
    // so it never lingers. Keyed to its stamp so a new message resets the timer.
    LaunchedEffect(uiState.notice?.stamp) {
        // This effect sits above both gates, so a notice raised while the login screen or trial
        // wall is showing is still cleared after the delay, even though neither gate draws the
        // banner. For example, if notice A (stamp 1) arrives and notice B (stamp 2) follows 1000
        // ms later, the effect is cancelled and restarted, so B gets its own full 2600 ms.
        if (uiState.notice != null) {
            // If the key changes or this composable leaves composition during the delay, the
            // coroutine is cancelled, and clearNotice for that run never happens.
            delay(2600)
            viewModel.clearNotice()
        }
    }

    // Auth gate — the business-owner sign-in is the first screen, not a dialog.
    // Preview mode bypasses it.
    if (!uiState.isSignedIn && !uiState.previewMode) {
        // The early return below means none of the navigation, dialogs or notice banners are
        // composed on this screen. Only the callbacks passed here can change state.
        LoginScreen(
            isSigningIn = uiState.isSigningIn,
            signInError = uiState.signInError,
            onSignIn = { email, password -> viewModel.signInWithEmail(email, password) },
            onPreview = { viewModel.enterPreviewMode() },
            offlineSessionPending = uiState.offlineSessionPending,
            isRestoringSession = uiState.isRestoringSession,
            onRetryRestore = { viewModel.retryResumeSession() },
            onForgotPassword = { email -> viewModel.requestPasswordReset(email) },
            isRecoveringPassword = uiState.isRecoveringPassword,
            recoveryMessage = uiState.recoveryMessage,
            recoveryError = uiState.recoveryError
        )
        // Returning from a composable simply stops emitting UI for this pass. The next uiState
        // change runs the gates again.
        return
    }

    // Subscription gate — a signed-in owner with no active subscription hits the free-trial
    // wall. Preview mode bypasses it, like the sign-in gate.
    if (uiState.isSignedIn && !uiState.previewMode && uiState.knowledgeLoaded && uiState.noSubscription) {
        // The wall requires knowledgeLoaded as well as noSubscription. While knowledgeLoaded is
        // false, a signed-in owner without a subscription falls through to the main shell below.
        TrialWallScreen(
            businessName = uiState.businessDetails.businessName,
            plans = viewModel.pricingPlans,
            planName = uiState.userProfile.planName,
            onStartTrial = { viewModel.startTrial() },
            onSignOut = { viewModel.signOut() }
        )
        // Skips the shell and every dialog, so header actions such as the plan dialog are
        // unreachable from the wall. Only the wall's own callbacks apply.
        return
    }

    // Fall back to Home when the current tab is not among the available tabs
    // (the session state itself is untouched).
    val currentTab = uiState.currentTab
    // For example, if currentTab is CHATBOT but tabs does not contain it, HOME is drawn and the
    // nav highlights HOME. currentTab itself stays CHATBOT, so that screen returns as soon as tabs
    // includes it again.
    val renderTab = if (currentTab in uiState.tabs) currentTab else NavigationTab.HOME

    // Responsive navigation layout switch
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
    ) {
        // maxWidth comes from the constraints this box receives. A 600 dp-wide window gets the
        // bottom bar and an 800 dp one gets the side rail. Exactly 650 dp counts as mobile because
        // the comparison is strict.
        val isDesktop = maxWidth > 650.dp

        // Both branches show the same screen for renderTab. Any change to tab routing or header
        // arguments has to be made in both branches.
        if (isDesktop) {
            // HORIZONTAL SIDE RAIL (Desktop/Tablet view)
            Row(modifier = Modifier.fillMaxSize()) {
                // The rail gets renderTab rather than currentTab, so its highlight always matches
                // the screen actually drawn.
                AppNavRail(
                    tabs = uiState.tabs,
                    currentTab = renderTab,
                    onTabSelected = { viewModel.setTab(it) }
                )

                // weight(1f) gives this column all the width left after the rail has measured
                // itself.
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Top Header Bar
                    TopHeaderBar(
                        profile = uiState.userProfile,
                        businessName = uiState.businessDetails.businessName,
                        isLive = uiState.agentSettings.isLive,
                        isDarkMode = uiState.isDarkMode,
                        onToggleTheme = { viewModel.toggleTheme() },
                        onUpgradeClick = { viewModel.openPlanUpgradeDialog() },
                        onLoginClick = { viewModel.openSignInDialog() }
                    )
                    // The divider is only drawn in the desktop layout. In the mobile layout the
                    // Scaffold's top bar sits directly above the content.
                    HorizontalDivider(color = ObsidianCardBorder)

                    // Content Canvas
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // A new NavigationTab value needs a branch here and in the mobile layout's
                        // matching when, or that tab renders nothing in whichever branch lacks it.
                        when (renderTab) {
                            NavigationTab.HOME -> HomeScreen(uiState, viewModel)
                            NavigationTab.CALLS -> CallsScreen(uiState, viewModel)
                            NavigationTab.LEADS -> LeadsScreen(uiState, viewModel)
                            NavigationTab.COURTNEY -> CourtneyScreen(uiState, viewModel)
                            NavigationTab.CHATBOT -> ChatbotScreen(uiState, viewModel)
                            NavigationTab.SETUP -> SetupScreen(uiState, viewModel)
                        }
                    }
                }
            }
        } else {
            // VERTICAL BOTTOM BAR (Mobile view)
            Scaffold(
                containerColor = ObsidianBackground,
                topBar = {
                    TopHeaderBar(
                        profile = uiState.userProfile,
                        businessName = uiState.businessDetails.businessName,
                        isLive = uiState.agentSettings.isLive,
                        isDarkMode = uiState.isDarkMode,
                        onToggleTheme = { viewModel.toggleTheme() },
                        onUpgradeClick = { viewModel.openPlanUpgradeDialog() },
                        onLoginClick = { viewModel.openSignInDialog() }
                    )
                },
                bottomBar = {
                    AppBottomNavBar(
                        tabs = uiState.tabs,
                        currentTab = renderTab,
                        onTabSelected = { viewModel.setTab(it) }
                    )
                }
            ) { innerPadding ->
                Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                    // The Scaffold's innerPadding keeps the screen clear of the header and bottom
                    // bar. Dropping the padding would let content slide under them.
                    when (renderTab) {
                        NavigationTab.HOME -> HomeScreen(uiState, viewModel)
                        NavigationTab.CALLS -> CallsScreen(uiState, viewModel)
                        NavigationTab.LEADS -> LeadsScreen(uiState, viewModel)
                        NavigationTab.COURTNEY -> CourtneyScreen(uiState, viewModel)
                        NavigationTab.CHATBOT -> ChatbotScreen(uiState, viewModel)
                        NavigationTab.SETUP -> SetupScreen(uiState, viewModel)
                    }
                }
            }
        }

        // ── SHARED OVERLAYS ────────────────────────────────────────────────────

        // Thin top-drop notice — a single compact line for every notice (success / error / info).
        // While a dialog is open, NoticeOverDialogs also renders this same banner above it.
        AnimatedVisibility(
            visible = uiState.notice != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(initialOffsetY = { -it }) +
                fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) +
                fadeOut()
        ) {
            // Hold the banner through the close animation, when `notice` is already null.
            var shown by remember { mutableStateOf(uiState.notice) }
            // Assigning during composition copies each non-null notice into shown. If notice
            // changes from A to B while visible, the banner switches to B. When notice becomes
            // null, shown keeps A, so the exit animation still has text to display.
            // AnimatedVisibility discards this content after the exit finishes, so the remembered
            // value starts fresh on the next show.
            if (uiState.notice != null) shown = uiState.notice
            // Tapping the banner clears the notice right away, which flips visible to false and
            // starts the slide-out before the timed effect would.
            shown?.let { NoticeBanner(it) { viewModel.clearNotice() } }
        }

        // Open Call Detail Dialog
        uiState.activeCallDetail?.let { call ->
            CallDetailDialog(
                call = call,
                onClose = { viewModel.closeCallDetail() },
                onMarkHandled = { viewModel.toggleCallHandled(call.id) },
                onSendSms = { msg -> viewModel.sendCallerSms(call.id, msg) },
                onSyncCrm = { viewModel.syncLeadToCrm(call.id) },
                onScheduleApt = { viewModel.scheduleLeadFollowUp(call.id) },
                businessName = uiState.businessDetails.businessName
            )
        }

        // Lead follow-up time picker
        uiState.followUpCall?.let { followUp ->
            val hasCalendar = uiState.integrations.any { it.type == "CALENDAR" && it.isConnected }
            // any() counts the calendar as connected if at least one CALENDAR integration is
            // connected. This differs from the calendar sync panel below, which only looks at the
            // first CALENDAR entry.
            FollowUpTimeDialog(
                call = followUp,
                calendarConnected = hasCalendar,
                onConfirm = { epochMillis -> viewModel.confirmLeadFollowUp(epochMillis) },
                onDismiss = { viewModel.dismissFollowUpDialog() }
            )
        }

        // Courtney Demo Simulation Overlay
        if (uiState.isTalkToCourtneyOpen) {
            // ifBlank covers both an empty name and one made only of whitespace, so the dialog
            // never shows an empty agent name.
            TalkToCourtneyDialog(
                messages = uiState.talkSimulationMessages,
                isGenerating = uiState.isSimulatingVoiceInput,
                agentName = uiState.agentSettings.name.ifBlank { "Your receptionist" },
                onSendUserVoice = { msg -> viewModel.sendUserSpeechInDemo(msg) },
                onClose = { viewModel.closeTalkToCourtneyDemo() }
            )
        }

        // Sign-In Panel
        if (uiState.isSignInDialogOpen) {
            // This dialog is separate from LoginScreen. It is only reachable past the sign-in
            // gate, so here the owner is either signed in or in preview mode, and the dialog also
            // shows call-loading status.
            SignInDialog(
                profile = uiState.userProfile,
                isSignedIn = uiState.isSignedIn,
                isSigningIn = uiState.isSigningIn,
                signInError = uiState.signInError,
                callsAreLive = uiState.callsAreLive,
                callsLoadError = uiState.callsLoadError,
                isLoadingCalls = uiState.isLoadingCalls,
                onSignIn = { email, password -> viewModel.signInWithEmail(email, password) },
                onClose = { viewModel.closeSignInDialog() }
            )
        }

        // Subscription, usage & billing
        if (uiState.isPlanUpgradeDialogOpen) {
            // chatUsageLine is null when no chat usage is known. Otherwise the sentence is built
            // from the usage and from the word periodWord returns for billingPeriodKnown.
            PlanUsageDialog(
                userProfile = uiState.userProfile,
                plans = viewModel.pricingPlans,
                onChangePlan = { planId -> viewModel.changePlan(planId) },
                onCancelPlan = { viewModel.cancelSubscription() },
                onResumePlan = { viewModel.resumePlan() },
                isBusy = uiState.isBillingBusy,
                billingError = uiState.billingError,
                billingNotice = uiState.billingNotice,
                pendingCancelUntil = uiState.pendingCancelUntil,
                cancelAtLabel = uiState.cancelAtLabel,
                hasSubscription = uiState.hasSubscription,
                onManageBilling = { viewModel.openBillingPortal() },
                onAddRecordingsAddon = { viewModel.addRecordingsAddon() },
                chatUsageLine = uiState.chatUsage?.let { usage ->
                    chatUsageSentence(usage, periodWord(uiState.billingPeriodKnown))
                },
                onDismiss = { viewModel.closePlanUpgradeDialog() }
            )
        }

        // Your Business details (editor + website scrape)
        if (uiState.isBusinessDetailsDialogOpen) {
            // av is the same availability config that the calendar sync panel edits, so hour
            // changes made there show up in this summary line.
            val av = uiState.availabilityConfig
            // With no working days the hours line is an empty string. Otherwise, with startTime
            // 09:00 and endTime 17:00, it reads as the formatted days, a middle dot, then 09:00 –
            // 17:00.
            val hours = if (av.workingDays.isEmpty()) ""
                else "${formatWorkingDays(av.workingDays)} · ${av.startTime} – ${av.endTime}"
            // onOpenCalendar closes this dialog before opening the calendar sync panel, so the two
            // are swapped rather than stacked.
            BusinessDetailsDialog(
                details = uiState.businessDetails,
                onSave = { name, type, phone, website, address ->
                    viewModel.updateBusinessDetails(name, type, phone, website, address)
                },
                onScrapeWebsite = { site -> viewModel.scrapeWebsiteAutoFill(site) },
                onDismiss = { viewModel.closeBusinessDetailsDialog() },
                scrapeSummary = uiState.scrapeSummary,
                scrapeFindings = uiState.scrapeFindings,
                websiteHint = uiState.websiteHint,
                onOpenCalendar = {
                    viewModel.closeBusinessDetailsDialog()
                    viewModel.openCalendarSyncDialog()
                },
                currentHoursLine = hours
            )
        }

        // Mobile Call Forwarding
        if (uiState.isCallForwardingDialogOpen) {
            // The mode and carrier chosen in the dialog are both handed to updateCallForwarding in
            // one call.
            CallForwardingDialog(
                settings = uiState.forwardingSettings,
                onSave = { mode, carrier -> viewModel.updateCallForwarding(mode, carrier) },
                onDismiss = { viewModel.closeCallForwardingDialog() }
            )
        }

        // Voice Configuration Panel
        if (uiState.isVoiceConfigDialogOpen) {
            // General previews pass only a voice id. Per-language previews below also pass the
            // language code and that voice's sampleText, so the sample plays in the chosen
            // language.
            VoiceConfigurationDialog(
                voices = viewModel.availableVoices,
                selectedVoiceId = uiState.agentSettings.selectedVoiceId,
                tuning = uiState.agentSettings.voiceTuning,
                isPlayingPreview = uiState.isPlayingVoicePreview,
                activePreviewVoiceId = uiState.activePreviewVoiceId,
                onSelectVoice = { viewModel.selectVoice(it) },
                onUpdateSpeed = { viewModel.updateVoiceSpeed(it) },
                onUpdateTone = { viewModel.updateVoiceTone(it) },
                onPlayPreview = { viewModel.playVoicePreview(it) },
                onReset = { viewModel.resetVoiceTuning() },
                onClose = { viewModel.closeVoiceConfigDialog() },
                liveApplied = uiState.liveApplied,
                // Per-language voice preferences.
                selectedLanguages = uiState.agentSettings.selectedLanguages,
                languageVoices = uiState.agentSettings.languageVoices,
                voiceLanguages = viewModel.voiceLanguages,
                voicesByLanguage = viewModel.voicesByLanguage,
                onSelectLanguageVoice = { code, id -> viewModel.selectLanguageVoice(code, id) },
                onPlayLanguageVoice = { code, voice ->
                    viewModel.playVoicePreview(voice.id, code, voice.sampleText)
                },
                onStopPreview = { viewModel.stopVoicePreview() },
                // Whether to use the speed suggested by the tone.
                useToneSuggestedSpeed = uiState.useToneSuggestedSpeed,
                onSetUseToneSuggestedSpeed = { viewModel.setUseToneSuggestedSpeed(it) }
            )
        }

        // Simulated Transfer Call Overlay
        uiState.simCall?.let { activeSim ->
            SimulatedCallDialog(
                call = activeSim,
                onToggleMute = { viewModel.toggleSimCallMute() },
                onEndCallWithSummary = { viewModel.endSimulatedCall() }
            )
        }

        // Calendar Availability Sync Panel
        if (uiState.isCalendarSyncDialogOpen) {
            // find returns the first integration whose type is CALENDAR, and only that entry's
            // status is used. With no CALENDAR entry, the panel shows disconnected with the status
            // text Not connected.
            val calendarIntegration = uiState.integrations.find { it.type == "CALENDAR" }
            val isCalendarConnected = calendarIntegration?.isConnected == true
            val calLastSyncStatus = calendarIntegration?.lastSyncStatus ?: "Not connected"
            // Every edit callback goes straight to the view model. The panel reads back the
            // updated availabilityConfig on the next recomposition rather than keeping its own
            // copy.
            CalendarSyncDialog(
                config = uiState.availabilityConfig,
                calendarConnected = isCalendarConnected,
                calendarStatus = calLastSyncStatus,
                onToggleDay = { day -> viewModel.toggleWorkingDay(day) },
                onApplyPreset = { start, end -> viewModel.applyHoursPreset(start, end) },
                onSetDayHours = { day, start, end -> viewModel.setDayHours(day, start, end) },
                onUpdateSlotDuration = { minutes -> viewModel.updateSlotDuration(minutes) },
                onUpdateBufferMinutes = { minutes -> viewModel.updateBufferMinutes(minutes) },
                onUpdateTimeZone = { tz -> viewModel.updateTimeZone(tz) },
                onDismiss = { viewModel.closeCalendarSyncDialog() }
            )
        }

        // Appointment Detail Dialog
        uiState.selectedAppointmentDetail?.let { apt ->
            AppointmentDetailDialog(
                appointment = apt,
                onReschedule = { startIso, label -> viewModel.rescheduleAppointment(apt.id, startIso, label) },
                onConfirm = { viewModel.confirmAppointment(apt.id) },
                onCancel = { viewModel.cancelAppointment(apt.id) },
                onSendSms = { viewModel.sendAppointmentReminderSms(apt.id) },
                onClose = { viewModel.closeAppointmentDetail() },
                openInReschedule = uiState.appointmentDetailStartInReschedule,
                openSlots = uiState.openSlots,
                openSlotsDate = uiState.openSlotsDate,
                openSlotsLoading = uiState.openSlotsLoading,
                openSlotsClosed = uiState.openSlotsClosed,
                onFetchSlots = { date -> viewModel.loadOpenSlots(date) }
            )
        }

        // Add New Appointment Dialog
        if (uiState.isAddAppointmentDialogOpen) {
            // This dialog shares openSlots, openSlotsDate, the loading and closed flags, and
            // loadOpenSlots with the appointment detail dialog. If both were open, picking a date
            // in one would change the slots shown in the other.
            AddAppointmentDialog(
                onAddAppointment = { name, phone, startIso, label -> viewModel.addNewAppointment(name, phone, startIso, label) },
                onDismiss = { viewModel.closeAddAppointmentDialog() },
                openSlots = uiState.openSlots,
                openSlotsDate = uiState.openSlotsDate,
                openSlotsLoading = uiState.openSlotsLoading,
                openSlotsClosed = uiState.openSlotsClosed,
                onPickDate = { date -> viewModel.loadOpenSlots(date) }
            )
        }

        // ── NOTICE OVER DIALOGS ────────────────────────────────────────────────
        // Re-render the notice in its own top-anchored, non-focusable window drawn ABOVE any
        // open dialog. We reuse the exact NoticeBanner the main-window banner uses, so it looks
        // identical wherever it shows up.
        val dialogOpen = uiState.activeCallDetail != null || uiState.followUpCall != null ||
            uiState.isTalkToCourtneyOpen || uiState.isSignInDialogOpen ||
            uiState.isPlanUpgradeDialogOpen || uiState.isBusinessDetailsDialogOpen ||
            uiState.isCallForwardingDialogOpen || uiState.isVoiceConfigDialogOpen ||
            uiState.simCall != null || uiState.isCalendarSyncDialogOpen ||
            uiState.selectedAppointmentDetail != null || uiState.isAddAppointmentDialogOpen
        // dialogOpen has to list every overlay above. A dialog left out of it would hide notices
        // behind it, since only the main-window banner would draw them. While a dialog is open,
        // the notice is drawn twice: once under the dialog and once above it. This copy has no
        // exit animation, so it disappears as soon as notice becomes null.
        if (dialogOpen) uiState.notice?.let { shown -> NoticeOverDialogs(shown) { viewModel.clearNotice() } }
    }
}

/** Renders the notice in a top-anchored window above the open dialog, via the same banner. */
@Composable
private fun NoticeOverDialogs(notice: AppNotice, onDismiss: () -> Unit) {
    // dismissOnClickOutside is false, so touches around the banner do not clear the notice.
    // usePlatformDefaultWidth is false, so the banner can span the full width like the main-window
    // copy.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // Inside a Compose Dialog, LocalView is the dialog's own content view. The safe cast below
        // leaves the window untouched if its parent does not provide a window.
        val view = LocalView.current
        // SideEffect runs after every successful composition. Setting the same dim, gravity and
        // flag again is harmless, and it means the window settings hold from the first frame the
        // banner is shown.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                setDimAmount(0f) // no veil — only the banner floats above the dialog content below
                // Top gravity pins this window to the top of the screen, matching where the
                // main-window banner slides in.
                setGravity(Gravity.TOP)
                // Non-focusable, so the dialog below keeps input focus.
                addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }
        NoticeBanner(notice, onDismiss)
    }
}

/** One compact, thin top-drop line for any notice (success / error / info). Tap to dismiss early.
 *  Shared by the main-window banner and the one rendered above an open dialog. */
@Composable
private fun NoticeBanner(notice: AppNotice, onDismiss: () -> Unit) {
    // The when is an expression over NoticeKind, so adding a kind fails to compile until it gets
    // its own background and accent pair. Success and error use a 16% tint of their accent. Info
    // uses the card colour with a cyan accent.
    val (bg, accent) = when (notice.kind) {
        NoticeKind.SUCCESS -> EmeraldGreen.copy(alpha = 0.16f) to EmeraldGreen
        NoticeKind.ERROR -> RoseBadge.copy(alpha = 0.16f) to RoseBadge
        NoticeKind.INFO -> ObsidianCard to CyanAccent
    }
    // The Surface clips to its 12 dp rounded shape and supplies the opaque ObsidianSurface base.
    // The translucent tint drawn on the row therefore looks the same over the app and over a
    // dialog.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("top_notice"),
        shape = RoundedCornerShape(12.dp),
        color = ObsidianSurface,
        shadowElevation = 6.dp
    ) {
        // Modifier order matters here. The background and border are drawn on the full row, and
        // clickable comes before the inner padding, so taps anywhere inside the border, padding
        // included, dismiss the notice.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bg)
                .border(1.dp, accent, RoundedCornerShape(12.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long messages are cut to three lines with an ellipsis, which keeps the banner
            // compact.
            Text(
                text = notice.message,
                color = TextPrimary,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
