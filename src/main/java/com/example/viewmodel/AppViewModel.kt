package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SupabaseApi
import com.example.model.AgentVoice
import com.example.model.AppNotice
import com.example.model.NoticeKind
import com.example.model.PlanFeatures
import com.example.model.PricingPlan
import com.example.model.SimCallLine
import com.example.model.VoiceLanguage
import com.example.model.VoiceTone
import com.example.model.planFeatures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val WEB_DASHBOARD_URL = "https://dashboard.example/app"

/**
 * Bottom-bar tabs available for the given plan features.
 */
fun tabsFor(features: PlanFeatures): List<NavigationTab> =
    if (features.chatOnly) listOf(
        NavigationTab.HOME,
        NavigationTab.LEADS,
        NavigationTab.CHATBOT,
        NavigationTab.SETUP,
    )
    else if (features.voice && features.chat) listOf(
        // Voice + chat plans get every tab.
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.LEADS,
        NavigationTab.COURTNEY,
        NavigationTab.CHATBOT,
        NavigationTab.SETUP,
    )
    else listOf(
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.LEADS,
        // Other plans have no chatbot tab.
        NavigationTab.COURTNEY,
        NavigationTab.SETUP,
    )

/**
 * Splits the tab list into primary bottom-bar tabs and an "overflow"
 * list once there are more than five tabs; the command-desk four
 * (HOME, CALLS, COURTNEY, SETUP) stay in the primary row.
 */
fun barLayout(tabs: List<NavigationTab>): Pair<List<NavigationTab>, List<NavigationTab>> {
    // Five tabs or fewer all fit in the primary row. Only the six-tab voice+chat list reaches the
    // split.
    if (tabs.size <= 5) return tabs to emptyList()
    val primaryKeep = setOf(
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.COURTNEY,
        NavigationTab.SETUP,
    )
    // The filters keep the input order. For example, six tabs give primary HOME, CALLS, COURTNEY,
    // SETUP and overflow LEADS, CHATBOT.
    val primary = tabs.filter { it in primaryKeep }
    val overflow = tabs.filter { it !in primaryKeep }
    return primary to overflow
}

/**
 * The app's one view model: holds the UI state and runs every action against SupabaseApi.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(SampleContent.state())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    // The signed-in session's JWT and client row; empty when signed out.
    internal var accessToken = ""
    internal var clientRowId = ""
    // The knowledge text of the client row, the receptionist's base for answers.
    internal var baseKnowledge = ""
    internal var lastKnownPlan: String? = null
    internal val prefs: SharedPreferences =
        application.getSharedPreferences("session", Context.MODE_PRIVATE)

    init {
        prefs.getString("refresh_token", null)?.let { resumeSession(it) }
    }

    // ── Session ─────────────────────────────────────────────────────────────

    fun signInWithEmail(email: String, password: String) {
        _uiState.update { it.copy(isSigningIn = true, signInError = null) }
        viewModelScope.launch { signInWithEmailCompletion(email.trim(), password) }
    }

    fun enterPreviewMode() = _uiState.update { it.copy(previewMode = true) }

    fun retryResumeSession() {
        prefs.getString("refresh_token", null)?.let { resumeSession(it) }
    }

    private fun resumeSession(refreshToken: String) {
        _uiState.update { it.copy(isRestoringSession = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { resumeSessionRequest(refreshToken) }
            result.onSuccess { session -> startSession(session) }
                .onFailure { e ->
                    // A refused token ends the saved session; an unreachable server keeps it for a retry.
                    val offline = e is java.io.IOException
                    if (!offline) prefs.edit().remove("refresh_token").apply()
                    _uiState.update { it.copy(isRestoringSession = false, offlineSessionPending = offline) }
                }
        }
    }

    private suspend fun startSession(session: SupabaseApi.Session) {
        accessToken = session.accessToken
        prefs.edit().putString("refresh_token", session.refreshToken).apply()
        _uiState.update {
            it.copy(
                isSignedIn = true, isRestoringSession = false, offlineSessionPending = false,
                userProfile = it.userProfile.copy(email = session.email)
            )
        }
        clearSampleContent()
        loadLiveCalls()
    }

    fun requestPasswordReset(email: String) {
        _uiState.update { it.copy(isRecoveringPassword = true, recoveryMessage = null, recoveryError = null) }
        viewModelScope.launch { AppViewModelRequestPasswordReset(email.trim(), this@AppViewModel)() }
    }

    fun signOut() {
        accessToken = ""
        clientRowId = ""
        baseKnowledge = ""
        lastKnownPlan = null
        prefs.edit().remove("refresh_token").apply()
        _uiState.value = SampleContent.state().copy(isDarkMode = _uiState.value.isDarkMode)
    }

    fun openSignInDialog() = _uiState.update { it.copy(isSignInDialogOpen = true) }
    fun closeSignInDialog() = _uiState.update { it.copy(isSignInDialogOpen = false) }

    // Drops the sample calls, FAQs, rules, integrations, traffic and appointments once live data arrives.
    fun clearSampleContent() = _uiState.update {
        it.copy(
            callsList = it.callsList.filterNot { c -> c.isSample },
            faqList = it.faqList.filterNot { f -> f.isSample },
            smsRules = emptyList(),
            integrations = SampleContent.integrations.map { i -> i.copy(isConnected = false, lastSyncStatus = "Not connected") },
            hourlyTraffic = emptyList(),
            appointments = emptyList()
        )
    }

    // Loads the client row, then the calls, leads and appointments.
    fun loadLiveCalls() {
        _uiState.update { it.copy(isLoadingCalls = true, callsLoadError = null) }
        viewModelScope.launch { TODO("#4") }
    }

    // Saves [patch] to the client row; after an expired token, once more with a refreshed one.
    internal fun persist(patch: JSONObject) {
        TODO("#4")
    }

    // ── Shell ───────────────────────────────────────────────────────────────

    fun setTab(tab: NavigationTab) = _uiState.update { it.copy(currentTab = tab) }
    fun toggleTheme() = _uiState.update { it.copy(isDarkMode = !it.isDarkMode) }
    fun showNotice(message: String, kind: NoticeKind = NoticeKind.INFO) =
        _uiState.update { it.copy(notice = AppNotice(message, kind)) }
    fun clearNotice() = _uiState.update { it.copy(notice = null) }

    // ── Calls (#5) ──────────────────────────────────────────────────────────

    fun setSelectedCategory(category: com.example.model.CallCategory) = _uiState.update { it.copy(selectedCategory = category) }
    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }
    fun setSelectedCall(call: com.example.model.CallRecord) { TODO("#5") }
    fun setCallDetailOpen(open: Boolean) { TODO("#5") }
    fun closeCallDetail() { TODO("#5") }
    fun toggleCallHandled(id: String) { TODO("#5") }
    fun sendCallerSms(id: String, message: String) { TODO("#5") }
    fun syncLeadToCrm(id: String) { TODO("#5") }
    fun scheduleLeadFollowUp(id: String) { TODO("#5") }
    fun confirmLeadFollowUp(epochMillis: Long) { TODO("#5") }
    fun dismissFollowUpDialog() { TODO("#5") }
    fun playRecording(recordingPath: String?, callId: String) { TODO("#5") }
    fun exportToCsv() { TODO("#5") }

    // ── Test call (#6) ──────────────────────────────────────────────────────

    fun startTestCall() { TODO("#6") }
    fun toggleSimCallMute() { TODO("#6") }
    fun endSimulatedCall() { TODO("#6") }
    internal fun markSimCallEnded() { TODO("#6") }

    // ── Receptionist (#7) ───────────────────────────────────────────────────

    val availableVoices: List<AgentVoice> get() = TODO("#7")
    val voiceLanguages: List<VoiceLanguage> get() = TODO("#7")
    val voicesByLanguage: Map<String, List<AgentVoice>> get() = TODO("#7")
    fun openTalkToCourtneyDemo() { TODO("#7") }
    fun closeTalkToCourtneyDemo() { TODO("#7") }
    fun sendUserSpeechInDemo(message: String) { TODO("#7") }
    fun openVoiceConfigDialog() { TODO("#7") }
    fun closeVoiceConfigDialog() { TODO("#7") }
    fun selectVoice(voiceId: String) { TODO("#7") }
    fun updateVoiceSpeed(speed: Float) { TODO("#7") }
    fun updateVoiceTone(tone: VoiceTone) { TODO("#7") }
    fun setUseToneSuggestedSpeed(use: Boolean) { TODO("#7") }
    fun resetVoiceTuning() { TODO("#7") }
    fun selectLanguageVoice(code: String, voiceId: String) { TODO("#7") }
    fun playVoicePreview(voiceId: String) { TODO("#7") }
    fun playVoicePreview(voiceId: String, language: String, text: String) { TODO("#7") }
    fun stopVoicePreview() { TODO("#7") }

    // ── Setup (#8) ──────────────────────────────────────────────────────────

    fun openBusinessDetailsDialog() { TODO("#8") }
    fun closeBusinessDetailsDialog() { TODO("#8") }
    fun updateBusinessDetails(name: String, type: String, phone: String, website: String, address: String) { TODO("#8") }
    fun scrapeWebsiteAutoFill(site: String) { TODO("#8") }
    fun openCallForwardingDialog() { TODO("#8") }
    fun closeCallForwardingDialog() { TODO("#8") }
    fun updateCallForwarding(mode: String, carrier: String) { TODO("#8") }
    fun openCalendarSyncDialog() { TODO("#8") }
    fun closeCalendarSyncDialog() { TODO("#8") }
    fun toggleWorkingDay(day: String) { TODO("#8") }
    fun applyHoursPreset(start: String, end: String) { TODO("#8") }
    fun setDayHours(day: String, start: String, end: String) { TODO("#8") }
    fun updateSlotDuration(minutes: Int) { TODO("#8") }
    fun updateBufferMinutes(minutes: Int) { TODO("#8") }
    fun updateTimeZone(timeZone: String) { TODO("#8") }

    // ── Home and appointments (#9) ──────────────────────────────────────────

    fun openAddAppointmentDialog() { TODO("#9") }
    fun closeAddAppointmentDialog() { TODO("#9") }
    fun loadOpenSlots(date: String) { TODO("#9") }
    fun addNewAppointment(name: String, phone: String, startIso: String, label: String) { TODO("#9") }
    fun openAppointmentDetail(id: String, startInReschedule: Boolean = false) { TODO("#9") }
    fun closeAppointmentDetail() { TODO("#9") }
    fun confirmAppointment(id: String) { TODO("#9") }
    fun cancelAppointment(id: String) { TODO("#9") }
    fun rescheduleAppointment(id: String, startIso: String, label: String) { TODO("#9") }
    fun sendAppointmentReminderSms(id: String) { TODO("#9") }

    // ── Plan, billing and chatbot (#10) ─────────────────────────────────────

    val pricingPlans: List<PricingPlan> get() = TODO("#10")
    fun startTrial() { TODO("#10") }
    fun openPlanUpgradeDialog() { TODO("#10") }
    fun closePlanUpgradeDialog() { TODO("#10") }
    fun changePlan(planId: String) { TODO("#10") }
    fun cancelSubscription() { TODO("#10") }
    fun resumePlan() { TODO("#10") }
    fun openBillingPortal() { TODO("#10") }
    fun loadChatUsage() { TODO("#10") }
    fun openWebDashboard() { TODO("#10") }

    companion object {
        // Merges transcript segments (id, text, final) into [lines]: a known id updates its line, a new one is appended.
        fun mergeTranscript(
            lines: List<SimCallLine>,
            segments: List<Triple<String, String, Boolean>>,
            remote: Boolean,
        ): List<SimCallLine> = TODO("#6")
    }
}
