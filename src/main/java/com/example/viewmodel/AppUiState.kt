package com.example.viewmodel

import com.example.model.AgentSettings
import com.example.model.AppNotice
import com.example.model.AppointmentItem
import com.example.model.AvailabilityConfig
import com.example.model.BusinessDetails
import com.example.model.CallCategory
import com.example.model.CallForwardingSettings
import com.example.model.CallRecord
import com.example.model.ChatUsage
import com.example.model.ComplianceSettings
import com.example.model.FaqItem
import com.example.model.HourlyTrafficData
import com.example.model.IntegrationConnector
import com.example.model.Lead
import com.example.model.SimCallState
import com.example.model.SiteReadFindings
import com.example.model.SmsAutomationRule
import com.example.model.TranscriptMessage
import com.example.model.UserProfile
import java.time.ZoneId

/**
 * Immutable UI state for the app screens.
 */
data class AppUiState(
    val currentTab: NavigationTab = NavigationTab.HOME,
    val isDarkMode: Boolean = false,
    val userProfile: UserProfile = UserProfile(),
    val agentSettings: AgentSettings = AgentSettings(),
    val businessDetails: BusinessDetails = BusinessDetails(),
    val forwardingSettings: CallForwardingSettings = CallForwardingSettings(),
    val complianceSettings: ComplianceSettings = ComplianceSettings(),
    val callsList: List<CallRecord> = emptyList(),
    val selectedCategory: CallCategory = CallCategory.ALL,
    val searchQuery: String = "",
    val activeCallDetail: CallRecord? = null,
    val isTalkToCourtneyOpen: Boolean = false,
    val talkSimulationMessages: List<TranscriptMessage> = emptyList(),
    val isSimulatingVoiceInput: Boolean = false,
    val isPlayingVoicePreview: Boolean = false,
    val isSignInDialogOpen: Boolean = false,
    val isPlanUpgradeDialogOpen: Boolean = false,
    val isBusinessDetailsDialogOpen: Boolean = false,
    val isCallForwardingDialogOpen: Boolean = false,
    val isExportCsvSuccess: Boolean = false,
    val isSimulatingIncomingCall: Boolean = false,
    val isVoiceConfigDialogOpen: Boolean = false,
    val activePreviewVoiceId: String? = null,
    val faqList: List<FaqItem> = emptyList(),
    val smsRules: List<SmsAutomationRule> = emptyList(),
    val integrations: List<IntegrationConnector> = emptyList(),
    val hourlyTraffic: List<HourlyTrafficData> = emptyList(),
    val appointments: List<AppointmentItem> = emptyList(),
    val leads: List<Lead> = emptyList(),
    // Error message from the last failed leads load, null otherwise.
    val leadsLoadError: String? = null,
    val availabilityConfig: AvailabilityConfig = AvailabilityConfig(),
    val isCalendarSyncDialogOpen: Boolean = false,
    val selectedAppointmentDetail: AppointmentItem? = null,
    val appointmentDetailStartInReschedule: Boolean = false,
    val isAddAppointmentDialogOpen: Boolean = false,
    val notice: AppNotice? = null,
    val liveApplied: String? = null,
    val followUpCall: CallRecord? = null,
    val useToneSuggestedSpeed: Boolean = false,
    val simCall: SimCallState? = null,
    val isBillingBusy: Boolean = false,
    val billingError: String? = null,
    val billingNotice: String? = null,
    val pendingCancelUntil: String? = null,
    val hasSubscription: Boolean = false,
    val noSubscription: Boolean = false,
    val businessZoneId: ZoneId = ZoneId.of("America/Halifax"),
    val cancelAtLabel: String? = null,
    val scrapeSummary: String = "",
    val scrapeFindings: SiteReadFindings? = null,
    val websiteHint: String = "",
    val openSlotsDate: String = "",
    val openSlots: List<Pair<String, String>> = emptyList(),
    val openSlotsLoading: Boolean = false,
    val openSlotsClosed: Boolean = false,
    val playingRecordingCallId: String? = null,
    val recordingLoadingCallId: String? = null,
    val isSignedIn: Boolean = false,
    val isSigningIn: Boolean = false,
    val signInError: String? = null,
    val isLoadingCalls: Boolean = false,
    val callsAreLive: Boolean = false,
    val previewMode: Boolean = false,
    // Error message from the last failed calls load, null otherwise.
    val callsLoadError: String? = null,
    val knowledgeLoaded: Boolean = false,
    val offlineSessionPending: Boolean = false,
    val isRestoringSession: Boolean = false,
    val clientId: String = "",
    val calToken: String = "",
    val isCalTokenRotating: Boolean = false,
    val chatUsage: ChatUsage? = null,
    val chatUsageError: String? = null,
    val isLoadingChatUsage: Boolean = false,
    val billingPeriodKnown: Boolean = false,
    val isRecoveringPassword: Boolean = false,
    val recoveryMessage: String? = null,
    val recoveryError: String? = null
) {
    // Tabs available for the user's plan features.
    val tabs: List<NavigationTab> get() = tabsFor(userProfile.planFeatures)
}
