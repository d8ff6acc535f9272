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
import android.media.MediaPlayer
import com.example.model.TranscriptMessage
import com.example.model.VoiceCatalog
import com.example.model.VoiceTuningSettings
import com.example.ui.components.formatWorkingDays
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter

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

    // The main voice is picked from the English voices; other languages pick theirs in voicesByLanguage.
    val availableVoices: List<AgentVoice> get() = VoiceCatalog.voices.filter { it.language == "en" }
    val voiceLanguages: List<VoiceLanguage> get() = VoiceCatalog.languages
    val voicesByLanguage: Map<String, List<AgentVoice>> get() = VoiceCatalog.voices.groupBy { it.language }

    fun openTalkToCourtneyDemo() = _uiState.update { it.copy(isTalkToCourtneyOpen = true, talkSimulationMessages = emptyList()) }

    fun closeTalkToCourtneyDemo() = _uiState.update {
        it.copy(isTalkToCourtneyOpen = false, talkSimulationMessages = emptyList(), isSimulatingVoiceInput = false)
    }

    // The owner speaks as a caller; the receptionist answers from what the app knows of the business.
    fun sendUserSpeechInDemo(message: String) {
        val text = message.trim()
        _uiState.update {
            it.copy(talkSimulationMessages = it.talkSimulationMessages + TranscriptMessage("You", text, demoClock()), isSimulatingVoiceInput = true)
        }
        viewModelScope.launch {
            val state = _uiState.value
            val reply = withContext(Dispatchers.Default) { demoReply(text, state) }
            _uiState.update {
                it.copy(
                    talkSimulationMessages = it.talkSimulationMessages +
                        TranscriptMessage(it.agentSettings.name.ifBlank { "Your receptionist" }, reply, demoClock()),
                    isSimulatingVoiceInput = false
                )
            }
        }
    }

    fun openVoiceConfigDialog() = _uiState.update { it.copy(isVoiceConfigDialogOpen = true, liveApplied = null) }

    fun closeVoiceConfigDialog() {
        stopVoicePreview()
        _uiState.update { it.copy(isVoiceConfigDialogOpen = false) }
    }

    fun selectVoice(voiceId: String) {
        _uiState.update { it.copy(agentSettings = it.agentSettings.copy(selectedVoiceId = voiceId)) }
        persist(JSONObject().put("voice_id", voiceId))
    }

    fun updateVoiceSpeed(speed: Float) = saveVoiceTuning { it.copy(speed = speed) }

    // With useToneSuggestedSpeed the speed follows the tone.
    fun updateVoiceTone(tone: VoiceTone) = saveVoiceTuning {
        if (_uiState.value.useToneSuggestedSpeed) VoiceTuningSettings(tone.suggestedSpeed, tone) else it.copy(tone = tone)
    }

    fun setUseToneSuggestedSpeed(use: Boolean) {
        _uiState.update { it.copy(useToneSuggestedSpeed = use) }
        if (use) saveVoiceTuning { it.copy(speed = it.tone.suggestedSpeed) }
    }

    fun resetVoiceTuning() = saveVoiceTuning { VoiceTuningSettings() }

    fun selectLanguageVoice(code: String, voiceId: String) {
        _uiState.update { it.copy(agentSettings = it.agentSettings.copy(languageVoices = it.agentSettings.languageVoices + (code to voiceId))) }
        persist(JSONObject().put("language_voices", JSONObject(_uiState.value.agentSettings.languageVoices)))
    }

    fun playVoicePreview(voiceId: String) {
        val voice = VoiceCatalog.voices.firstOrNull { it.id == voiceId } ?: AgentVoice(voiceId, "", "", "")
        playVoicePreview(voiceId, voice.language, voice.sampleText)
    }

    // Fetches the sample spoken at the current speed, writes it to the cache and plays it;
    // activePreviewVoiceId is set while it loads, isPlayingVoicePreview once it plays.
    fun playVoicePreview(voiceId: String, language: String, text: String) {
        stopVoicePreview()
        _uiState.update { it.copy(activePreviewVoiceId = voiceId) }
        viewModelScope.launch {
            val file = File(getApplication<Application>().cacheDir, "voice_preview.wav")
            val result = withContext(Dispatchers.IO) {
                AppViewModelPlayVoicePreviewRequest(this@AppViewModel, voiceId, _uiState.value.agentSettings, text, language)()
                    .mapCatching { bytes -> file.writeBytes(bytes) }
            }
            // A stop or another preview while loading leaves this one unplayed.
            if (_uiState.value.activePreviewVoiceId != voiceId) return@launch
            result.mapCatching {
                previewPlayer = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    setOnCompletionListener { stopVoicePreview() }
                    prepare()
                    start()
                }
                _uiState.update { it.copy(isPlayingVoicePreview = true) }
            }.onFailure { e ->
                stopVoicePreview()
                showNotice("Couldn't play the voice preview: ${e.message}", NoticeKind.ERROR)
            }
        }
    }

    fun stopVoicePreview() {
        previewPlayer?.release()
        previewPlayer = null
        _uiState.update { it.copy(activePreviewVoiceId = null, isPlayingVoicePreview = false) }
    }

    private var previewPlayer: MediaPlayer? = null

    // Applies [change] to the voice tuning and saves speed and tone to the client row.
    private fun saveVoiceTuning(change: (VoiceTuningSettings) -> VoiceTuningSettings) {
        _uiState.update { it.copy(agentSettings = it.agentSettings.copy(voiceTuning = change(it.agentSettings.voiceTuning))) }
        val tuning = _uiState.value.agentSettings.voiceTuning
        persist(JSONObject().put("voice_speed", tuning.speed.toDouble()).put("voice_tone", tuning.tone.name))
    }

    private val demoFillerWords = setOf("what", "your", "does", "have", "with", "that", "this", "when", "where", "there", "about", "could", "would", "like", "want", "need", "please")

    private fun demoClock(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a"))

    /**
     * The receptionist's answer in the talk demo, from the state and the row's knowledge text:
     * a matching FAQ's answer, the hours, the phone number, the address, a matching knowledge
     * sentence, otherwise the greeting.
     */
    internal fun demoReply(message: String, state: AppUiState): String {
        // The words that carry meaning: longer than three letters and not a question's filler.
        fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}0-9]+"))
            .filter { it.length > 3 && it !in demoFillerWords }.toSet()
        val asked = words(message)
        val lower = message.lowercase()
        val details = state.businessDetails
        val faq = state.faqList.maxByOrNull { (words(it.question) intersect asked).size }
        if (faq != null && (words(faq.question) intersect asked).isNotEmpty()) return faq.answer
        if (listOf("hour", "open", "close").any { it in lower }) {
            val av = state.availabilityConfig
            val hours = state.agentSettings.businessHoursText
                .ifBlank { "${formatWorkingDays(av.workingDays)} ${av.startTime} – ${av.endTime}" }
            return "We're open $hours."
        }
        if (listOf("phone", "number").any { it in lower } && details.ownPhone.isNotBlank()) return "You can reach us at ${details.ownPhone}."
        if (listOf("address", "where", "locat").any { it in lower } && details.address.isNotBlank()) return "We're at ${details.address}."
        val sentence = baseKnowledge.split(Regex("(?<=[.!?])\\s+")).maxByOrNull { (words(it) intersect asked).size }
        if (sentence != null && (words(sentence) intersect asked).isNotEmpty()) return sentence
        return state.agentSettings.customGreeting.ifBlank { "Thanks for calling ${details.businessName}! How can I help you today?" }
    }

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
