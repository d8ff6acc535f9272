package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SupabaseApi
import com.example.model.AgentVoice
import com.example.model.AppNotice
import com.example.model.CallForwardingSettings
import com.example.model.CallRecord
import com.example.model.HourlyTrafficData
import com.example.model.businessZone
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
import android.content.Intent
import android.net.Uri
import com.example.model.AvailabilityConfig
import com.example.model.SiteReadFindings
import com.example.model.gsmForwardCode
import org.json.JSONArray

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
        viewModelScope.launch {
            withContext(Dispatchers.IO) { fetchLiveClientRow() }.onSuccess { applyClientRow(it) }
            withContext(Dispatchers.IO) { fetchLiveCalls() }
                .onSuccess { calls ->
                    _uiState.update { it.copy(callsList = calls, callsAreLive = true, isLoadingCalls = false, hourlyTraffic = hourlyTrafficOf(calls)) }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoadingCalls = false, callsLoadError = e.message ?: "Couldn't load calls") } }
            withContext(Dispatchers.IO) { fetchLiveLeads() }
                .onSuccess { leads -> _uiState.update { it.copy(leads = leads, leadsLoadError = null) } }
                .onFailure { e -> _uiState.update { it.copy(leadsLoadError = e.message ?: "Couldn't load leads") } }
            withContext(Dispatchers.IO) { fetchLiveAppointments(_uiState.value.businessZoneId) }
                .onSuccess { list -> _uiState.update { it.copy(appointments = list) } }
        }
    }

    // Maps the client row (see SupabaseApi.fetchClient) into the state.
    private fun applyClientRow(row: JSONObject) {
        clientRowId = row.optString("id")
        baseKnowledge = row.optString("knowledge")
        val plan = row.optString("plan")
        lastKnownPlan = plan
        val features = planFeatures(plan, row.optBoolean("chat_enabled"))
        val days = row.optJSONArray("working_days")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val hoursJson = row.optJSONObject("day_hours")
        val hours = days.associateWith { d ->
            hoursJson?.optJSONArray(d)?.let { it.getString(0) to it.getString(1) }
                ?: (row.optString("start_time", "09:00 AM") to row.optString("end_time", "05:30 PM"))
        }
        // The most common hours are the default; days with other hours keep their own.
        val common = AvailabilityFromHoursGrouping(hours.values).eachCount().maxByOrNull { it.value }?.key
            ?: (row.optString("start_time", "09:00 AM") to row.optString("end_time", "05:30 PM"))
        val status = row.optString("subscription_status", "none")
        val subscribed = status == "active" || status == "canceling"
        val cancelAt = row.optString("cancel_at").takeIf { status == "canceling" && it.isNotBlank() && it != "null" }
        val languages = row.optJSONArray("languages")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val voices = row.optJSONObject("language_voices")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
        _uiState.update { s ->
            s.copy(
                userProfile = s.userProfile.copy(
                    email = row.optString("email", s.userProfile.email),
                    planName = features.label,
                    callsUsed = row.optInt("calls_used"),
                    totalCalls = row.optInt("total_calls"),
                    recordingsLocked = plan in listOf("solo", "starter") && !row.optBoolean("recordings_addon"),
                    planFeatures = features
                ),
                businessDetails = s.businessDetails.copy(
                    businessName = row.optString("business_name", s.businessDetails.businessName),
                    businessType = row.optString("business_type", s.businessDetails.businessType),
                    ownPhone = row.optString("own_phone"),
                    website = row.optString("website"),
                    address = row.optString("address")
                ),
                agentSettings = s.agentSettings.copy(
                    name = row.optString("agent_name", s.agentSettings.name),
                    isLive = row.optBoolean("is_live", true),
                    phoneNumber = row.optString("agent_phone"),
                    customGreeting = row.optString("greeting"),
                    selectedVoiceId = row.optString("voice_id", s.agentSettings.selectedVoiceId),
                    languageVoices = voices ?: s.agentSettings.languageVoices,
                    voiceTuning = s.agentSettings.voiceTuning.copy(
                        speed = row.optDouble("voice_speed", 1.0).toFloat(),
                        tone = runCatching { VoiceTone.valueOf(row.getString("voice_tone")) }.getOrDefault(s.agentSettings.voiceTuning.tone)
                    ),
                    selectedLanguages = languages ?: s.agentSettings.selectedLanguages,
                    businessHoursText = row.optString("business_hours_text", s.agentSettings.businessHoursText)
                ),
                availabilityConfig = s.availabilityConfig.copy(
                    workingDays = days.toSet(),
                    startTime = common.first,
                    endTime = common.second,
                    dayHours = hours.filterValues { it != common },
                    slotDurationMinutes = row.optInt("slot_minutes", 30),
                    bufferMinutes = row.optInt("buffer_minutes", 15),
                    timeZone = row.optString("time_zone", s.availabilityConfig.timeZone)
                ),
                businessZoneId = businessZone(row.optString("time_zone", s.availabilityConfig.timeZone)),
                forwardingSettings = CallForwardingSettings(
                    forwardToNumber = row.optString("forward_to"),
                    forwardMode = row.optString("forward_mode", s.forwardingSettings.forwardMode),
                    carrier = row.optString("carrier", s.forwardingSettings.carrier),
                    gsmCode = row.optString("gsm_code")
                ),
                complianceSettings = s.complianceSettings.copy(
                    recordAndTranscribe = row.optBoolean("record_calls", true),
                    pipedaStatement = row.optString("recording_statement", s.complianceSettings.pipedaStatement),
                    liveTransferEnabled = row.optBoolean("live_transfer", true),
                    transferPhoneNumber = row.optString("transfer_number"),
                    webhookUrl = row.optString("webhook_url")
                ),
                integrations = s.integrations.map {
                    if (it.type == "CALENDAR") it.copy(
                        isConnected = row.optBoolean("google_connected"),
                        lastSyncStatus = if (row.optBoolean("google_connected")) "Synced" else "Not connected"
                    ) else it
                },
                clientId = row.optString("client_id"),
                calToken = row.optString("cal_token"),
                hasSubscription = subscribed,
                noSubscription = !subscribed,
                pendingCancelUntil = cancelAt,
                cancelAtLabel = cancelAt?.let { "Ends $it" },
                knowledgeLoaded = true
            )
        }
    }

    // Saves [patch] to the client row; after a refused (expired) token, once more with a refreshed one.
    internal fun persist(patch: JSONObject) {
        if (accessToken.isEmpty() || clientRowId.isEmpty()) return
        viewModelScope.launch {
            var result = withContext(Dispatchers.IO) { AppViewModelPersistUpdate(this@AppViewModel, patch, clientRowId)() }
            val refreshToken = prefs.getString("refresh_token", null)
            if (result.isFailure && refreshToken != null) {
                val fresh = withContext(Dispatchers.IO) { AppViewModelPersistFreshSession(refreshToken)() }
                if (fresh != null) {
                    accessToken = fresh.accessToken
                    prefs.edit().putString("refresh_token", fresh.refreshToken).apply()
                    result = withContext(Dispatchers.IO) { AppViewModelPersistRetryUpdate(this@AppViewModel, patch, clientRowId)() }
                }
            }
            result.onSuccess { _uiState.update { it.copy(liveApplied = "Saved — live on your receptionist's next call") } }
                .onFailure { e -> showNotice("Couldn't save: ${e.message}", NoticeKind.ERROR) }
        }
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

    fun openBusinessDetailsDialog() { _uiState.update { it.copy(isBusinessDetailsDialogOpen = true) } }
    fun closeBusinessDetailsDialog() { _uiState.update { it.copy(isBusinessDetailsDialogOpen = false) } }
    fun updateBusinessDetails(name: String, type: String, phone: String, website: String, address: String) {
        _uiState.update {
            it.copy(
                businessDetails = it.businessDetails.copy(businessName = name, businessType = type, ownPhone = phone, website = website, address = address),
                isBusinessDetailsDialogOpen = false
            )
        }
        persist(JSONObject().put("business_name", name).put("business_type", type).put("own_phone", phone).put("website", website).put("address", address))
    }
    // Reads the site through the onboarding service: its findings, or the failure's message, for the dialog.
    fun scrapeWebsiteAutoFill(site: String) {
        _uiState.update { it.copy(scrapeSummary = "Reading your website…", scrapeFindings = null, websiteHint = "") }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { scrapeWebsiteAutoFillRequest(site) }
                .onSuccess { json ->
                    val knowledge = json.optJSONArray("knowledge")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                    val findings = SiteReadFindings(
                        url = json.optString("url"), details = json.optString("details"), knowledge = knowledge,
                        hours = json.optString("hours"), phone = json.optString("phone")
                    )
                    _uiState.update {
                        it.copy(
                            scrapeSummary = "Read ${json.optString("business_name").ifBlank { findings.url }}: ${knowledge.size} facts picked up",
                            scrapeFindings = findings,
                            websiteHint = "Read from ${findings.url} — reading it again updates what the AI knows"
                        )
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(scrapeSummary = e.message ?: "Couldn't read that website", scrapeFindings = null) } }
        }
    }
    fun openCallForwardingDialog() { _uiState.update { it.copy(isCallForwardingDialogOpen = true) } }
    fun closeCallForwardingDialog() { _uiState.update { it.copy(isCallForwardingDialogOpen = false) } }
    // The number forwarded to stays; the mode gives the code to dial.
    fun updateCallForwarding(mode: String, carrier: String) {
        val number = _uiState.value.forwardingSettings.forwardToNumber
        val code = gsmForwardCode(number, mode)
        _uiState.update {
            it.copy(
                forwardingSettings = it.forwardingSettings.copy(forwardMode = mode, carrier = carrier, gsmCode = code),
                isCallForwardingDialogOpen = false
            )
        }
        persist(JSONObject().put("forward_to", number).put("forward_mode", mode).put("carrier", carrier).put("gsm_code", code))
    }
    fun openCalendarSyncDialog() { _uiState.update { it.copy(isCalendarSyncDialogOpen = true) } }
    fun closeCalendarSyncDialog() { _uiState.update { it.copy(isCalendarSyncDialogOpen = false) } }
    fun toggleWorkingDay(day: String) {
        updateAvailability { it.copy(workingDays = if (day in it.workingDays) it.workingDays - day else it.workingDays + day) }
    }
    // A preset is the hours of every day: days with hours of their own take it too.
    fun applyHoursPreset(start: String, end: String) {
        updateAvailability { it.copy(startTime = start, endTime = end, dayHours = emptyMap()) }
    }
    fun setDayHours(day: String, start: String, end: String) {
        updateAvailability { it.copy(dayHours = it.dayHours + (day to (start to end))) }
    }
    fun updateSlotDuration(minutes: Int) { updateAvailability { it.copy(slotDurationMinutes = minutes) } }
    fun updateBufferMinutes(minutes: Int) { updateAvailability { it.copy(bufferMinutes = minutes) } }
    fun updateTimeZone(timeZone: String) {
        _uiState.update { it.copy(businessZoneId = businessZone(timeZone)) }
        updateAvailability { it.copy(timeZone = timeZone) }
    }
    // Saves the recording statement, live transfer number and CRM webhook URL to the client row.
    fun updateComplianceSettings(recordingStatement: String, transferNumber: String, webhookUrl: String) {
        _uiState.update {
            it.copy(complianceSettings = it.complianceSettings.copy(
                pipedaStatement = recordingStatement, transferPhoneNumber = transferNumber, webhookUrl = webhookUrl
            ))
        }
        persist(JSONObject().put("recording_statement", recordingStatement).put("transfer_number", transferNumber).put("webhook_url", webhookUrl))
    }
    // Opens Google's consent page in the browser; the connection is made there.
    fun connectGoogleCalendar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { connectGoogleCalendarResult(this@AppViewModel) }
                .onSuccess { url ->
                    googleConsentOpened = true
                    getApplication<Application>().startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                .onFailure { e -> showNotice("Couldn't connect Google Calendar: ${e.message}", NoticeKind.ERROR) }
        }
    }
    // Back from the consent page: the client row says whether the calendar is connected now.
    fun refreshGoogleConnection() {
        if (!googleConsentOpened) return
        googleConsentOpened = false
        viewModelScope.launch { withContext(Dispatchers.IO) { fetchLiveClientRow() }.onSuccess { applyClientRow(it) } }
    }
    fun disconnectGoogleCalendar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { disconnectGoogleCalendarRequest() }
                .onSuccess {
                    _uiState.update { s ->
                        s.copy(integrations = s.integrations.map {
                            if (it.type == "CALENDAR") it.copy(isConnected = false, lastSyncStatus = "Not connected") else it
                        })
                    }
                }
                .onFailure { e -> showNotice("Couldn't disconnect Google Calendar: ${e.message}", NoticeKind.ERROR) }
        }
    }
    // A new calendar feed link; the old one stops working.
    fun rotateCalendarFeedLink() {
        _uiState.update { it.copy(isCalTokenRotating = true) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { rotateCalendarFeedLinkRequest(this@AppViewModel) }
                .onSuccess { token ->
                    _uiState.update { it.copy(calToken = token, isCalTokenRotating = false) }
                    showNotice("New calendar feed link — the old one no longer works", NoticeKind.SUCCESS)
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isCalTokenRotating = false) }
                    showNotice("Couldn't make a new feed link: ${e.message}", NoticeKind.ERROR)
                }
        }
    }
    // Sends a test ping to the CRM webhook; the HTTP status it answers is the notice.
    fun testCrmWebhook(url: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { postTestWebhook(url) }
                .onSuccess { status ->
                    showNotice("Test ping sent — your CRM answered HTTP $status", if (status in 200..299) NoticeKind.SUCCESS else NoticeKind.ERROR)
                }
                .onFailure { e -> showNotice("Couldn't reach the webhook: ${e.message}", NoticeKind.ERROR) }
        }
    }

    // Set while Google's consent page is open, so the next return re-reads the row once.
    private var googleConsentOpened = false

    // Changes the availability and saves all of it: each working day's hours (its own or the common ones).
    private fun updateAvailability(change: (AvailabilityConfig) -> AvailabilityConfig) {
        _uiState.update { it.copy(availabilityConfig = change(it.availabilityConfig)) }
        val av = _uiState.value.availabilityConfig
        val hours = JSONObject()
        av.workingDays.forEach { d ->
            val (start, end) = av.dayHours[d] ?: (av.startTime to av.endTime)
            hours.put(d, JSONArray().put(start).put(end))
        }
        persist(
            JSONObject().put("working_days", JSONArray(av.workingDays.toList())).put("start_time", av.startTime)
                .put("end_time", av.endTime).put("day_hours", hours).put("slot_minutes", av.slotDurationMinutes)
                .put("buffer_minutes", av.bufferMinutes).put("time_zone", av.timeZone)
        )
    }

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

    // The voice plans the receptionist's script names; the profile's plan is the current one.
    val pricingPlans: List<PricingPlan>
        get() = listOf(
            PricingPlan("solo", "Solo", 39.99, 40, languagesCount = 1, description = "For one-person shops"),
            PricingPlan("starter", "Starter", 59.99, 100, languagesCount = 2, description = "For small teams"),
            PricingPlan("pro", "Pro", 99.99, 200, languagesCount = 3, description = "For busy front desks"),
            PricingPlan("growth", "Growth", 169.99, 350, languagesCount = 5, description = "For growing businesses"),
            PricingPlan("scale", "Scale", 249.99, 650, languagesCount = 8, description = "For multi-location teams"),
        ).map { it.copy(isCurrent = it.id == lastKnownPlan) }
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

// Calls and leads (calls with a lead category) per started hour, in hour order.
internal fun hourlyTrafficOf(calls: List<CallRecord>): List<HourlyTrafficData> =
    calls.filter { it.startedHour != null }.groupBy { it.startedHour!! }.toSortedMap().map { (hour, list) ->
        val label = when {
            hour == 0 -> "12 AM"
            hour < 12 -> "$hour AM"
            hour == 12 -> "12 PM"
            else -> "${hour - 12} PM"
        }
        HourlyTrafficData(label, list.size, list.count { it.category == com.example.model.CallCategory.LEADS })
    }
