/*
 * Holds the app's whole state in one StateFlow of AppUiState. Each UI action updates that state at
 * once and usually launches a coroutine that calls the backend on Dispatchers.IO, then folds the
 * Result back into state or a notice. A session starts from a saved refresh token or an email
 * sign-in. It stores the access token, clears the sample content, then loads the client row,
 * calls, leads and appointments in that order. Setting changes update state first and then call
 * persist, which needs both the token and the client row id. Top-level helpers choose bottom-bar
 * tabs from plan features and bucket calls by hour.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SupabaseApi
import com.example.model.AgentVoice
import com.example.model.AppNotice
import com.example.model.CallCategory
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
import com.example.model.AppointmentStatus
import com.example.model.SimCallPhase
import com.example.model.SimCallState
import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import android.content.Intent
import android.net.Uri
import android.media.MediaPlayer
import kotlinx.coroutines.delay
import com.example.model.AvailabilityConfig
import com.example.model.SiteReadFindings
import com.example.model.gsmForwardCode
import org.json.JSONArray
import com.example.model.TranscriptMessage
import com.example.model.VoiceCatalog
import com.example.model.VoiceTuningSettings
import com.example.ui.components.formatWorkingDays
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Opened in the browser by openWebDashboard.
 */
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
    // Only the six-tab voice-and-chat list from tabsFor gets past this check; the four-tab
    // chat-only list and the five-tab list of other plans come back whole, with no overflow.
    if (tabs.size <= 5) return tabs to emptyList()
    val primaryKeep = setOf(
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.COURTNEY,
        NavigationTab.SETUP,
    )
    // Both filters keep input order, so for the six-tab list the primary row is the four kept tabs
    // and the overflow is LEADS then CHATBOT.
    val primary = tabs.filter { it in primaryKeep }
    val overflow = tabs.filter { it !in primaryKeep }
    return primary to overflow
}

/**
 * The app's one view model: holds the UI state and runs every action against SupabaseApi.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts from SampleContent.state(), and signOut resets to the same source. It is internal so
     * the extension functions in this package, such as signInWithEmailCompletion, can update it.
     */
    internal val _uiState = MutableStateFlow(SampleContent.state())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    // The signed-in session's JWT and client row; empty when signed out.
    internal var accessToken = ""
    /**
     * Id of the row that persist writes to, set by applyClientRow; until a row load succeeds it
     * stays empty, and persist sends nothing.
     */
    internal var clientRowId = ""
    // The knowledge text of the client row, the receptionist's base for answers.
    internal var baseKnowledge = ""
    /**
     * The row's raw plan string. pricingPlans marks the plan with this id as current, and
     * startTrial picks it; it is null before a row loads and after signOut.
     */
    internal var lastKnownPlan: String? = null
    /**
     * Only the refresh_token key is used here. It is written by every new session and by persist's
     * refresh, and removed on signOut or when a resume is refused.
     */
    internal val prefs: SharedPreferences =
        application.getSharedPreferences("session", Context.MODE_PRIVATE)

    init {
        // A saved refresh token resumes the session as soon as the view model is created; without
        // one the sample state stays and the user is signed out.
        prefs.getString("refresh_token", null)?.let { resumeSession(it) }
    }

    // ── Session ─────────────────────────────────────────────────────────────

    fun signInWithEmail(email: String, password: String) {
        // signInWithEmailCompletion clears isSigningIn on both outcomes. The email is trimmed and
        // the password is sent as typed.
        _uiState.update { it.copy(isSigningIn = true, signInError = null) }
        viewModelScope.launch { signInWithEmailCompletion(email.trim(), password) }
    }

    /**
     * A successful email sign-in sets previewMode back to false.
     */
    fun enterPreviewMode() = _uiState.update { it.copy(previewMode = true) }

    fun retryResumeSession() {
        // Used after an offline resume; the token is still saved because that failure was an
        // IOException.
        prefs.getString("refresh_token", null)?.let { resumeSession(it) }
    }

    private fun resumeSession(refreshToken: String) {
        // Cleared either by startSession on success or by the failure branch below.
        _uiState.update { it.copy(isRestoringSession = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { resumeSessionRequest(refreshToken) }
            result.onSuccess { session -> startSession(session) }
                .onFailure { e ->
                    // A refused token ends the saved session; an unreachable server keeps it for a retry.
                    val offline = e is java.io.IOException
                    if (!offline) prefs.edit().remove("refresh_token").apply()
                    // offlineSessionPending is true only when the token was kept for a retry;
                    // startSession clears it again.
                    _uiState.update { it.copy(isRestoringSession = false, offlineSessionPending = offline) }
                }
        }
    }

    /**
     * Stores the access token and the session's refresh token in place of the saved one, marks the
     * user signed in, then clears the samples and loads live data.
     */
    private suspend fun startSession(session: SupabaseApi.Session) {
        accessToken = session.accessToken
        prefs.edit().putString("refresh_token", session.refreshToken).apply()
        _uiState.update {
            it.copy(
                isSignedIn = true, isRestoringSession = false, offlineSessionPending = false,
                userProfile = it.userProfile.copy(email = session.email)
            )
        }
        // Clearing before the load means a failed calls load leaves no sample calls or FAQs mixed
        // with live data.
        clearSampleContent()
        loadLiveCalls()
    }

    fun requestPasswordReset(email: String) {
        // All recovery fields are reset first, so an earlier message or error is not shown during
        // the new request.
        _uiState.update { it.copy(isRecoveringPassword = true, recoveryMessage = null, recoveryError = null) }
        // The request object is built with the trimmed email and this view model, and invoked at
        // once inside the coroutine.
        viewModelScope.launch { AppViewModelRequestPasswordReset(email.trim(), this@AppViewModel)() }
    }

    /**
     * Forgets every in-memory session field and the saved refresh token. The next launch therefore
     * starts signed out.
     */
    fun signOut() {
        accessToken = ""
        clientRowId = ""
        baseKnowledge = ""
        lastKnownPlan = null
        prefs.edit().remove("refresh_token").apply()
        // The whole state is replaced rather than copied, so dialogs, notices and live lists all
        // return to their sample values; isDarkMode is the only field carried over.
        _uiState.value = SampleContent.state().copy(isDarkMode = _uiState.value.isDarkMode)
    }

    fun openSignInDialog() = _uiState.update { it.copy(isSignInDialogOpen = true) }
    fun closeSignInDialog() = _uiState.update { it.copy(isSignInDialogOpen = false) }

    // Drops the sample calls, FAQs, rules, integrations, traffic and appointments once live data arrives.
    fun clearSampleContent() = _uiState.update {
        // Calls and FAQs lose only their sample rows. Rules, traffic and appointments are emptied
        // outright. Integrations are rebuilt from the sample list with each one disconnected, so
        // the calendar status comes only from a later applyClientRow.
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
        // Clears any earlier calls error before the steps below run one after another in a single
        // coroutine.
        _uiState.update { it.copy(isLoadingCalls = true, callsLoadError = null) }
        viewModelScope.launch {
            // The row is applied first so clientRowId, the plan and businessZoneId are set before
            // the later steps. A failed row load is skipped with no message, and the calls still
            // load.
            withContext(Dispatchers.IO) { fetchLiveClientRow() }.onSuccess { applyClientRow(it) }
            // Success also rebuilds hourlyTraffic from the same list. A failure keeps the current
            // list and stores the message.
            withContext(Dispatchers.IO) { fetchLiveCalls() }
                .onSuccess { calls ->
                    _uiState.update { it.copy(callsList = calls, callsAreLive = true, isLoadingCalls = false, hourlyTraffic = hourlyTrafficOf(calls)) }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoadingCalls = false, callsLoadError = e.message ?: "Couldn't load calls") } }
            // Leads load even when the calls step failed; their error is kept apart from
            // callsLoadError.
            withContext(Dispatchers.IO) { fetchLiveLeads() }
                .onSuccess { leads -> _uiState.update { it.copy(leads = leads, leadsLoadError = null) } }
                .onFailure { e -> _uiState.update { it.copy(leadsLoadError = e.message ?: "Couldn't load leads") } }
            // Uses the zone set by applyClientRow above. A failed load leaves the appointments as
            // they were and shows no error.
            withContext(Dispatchers.IO) { fetchLiveAppointments(_uiState.value.businessZoneId) }
                .onSuccess { list -> _uiState.update { it.copy(appointments = list) } }
        }
    }

    // Maps the client row (see SupabaseApi.fetchClient) into the state.
    private fun applyClientRow(row: JSONObject) {
        // optString gives an empty string for a missing key, so a row without id leaves persist
        // disabled. baseKnowledge feeds demoReply's sentence match.
        clientRowId = row.optString("id")
        baseKnowledge = row.optString("knowledge")
        val plan = row.optString("plan")
        lastKnownPlan = plan
        // features supplies the profile's plan label and flags. recordingsLocked below checks the
        // raw plan string instead.
        val features = planFeatures(plan, row.optBoolean("chat_enabled"))
        // A missing working_days array gives no working days and no hours at all.
        val days = row.optJSONArray("working_days")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val hoursJson = row.optJSONObject("day_hours")
        val rowHours = row.optString("start_time", "09:00 AM") to row.optString("end_time", "05:30 PM")
        // Each working day takes its own pair from day_hours when present, else the row's
        // start_time and end_time. Example: Mon, Tue and Sat, with only Sat in day_hours as 10:00
        // AM and 2:00 PM. Mon and Tue get the row pair, which counts 2 against 1 and becomes
        // startTime and endTime, so dayHours below keeps only Sat. On a tie, maxByOrNull keeps the
        // first entry it meets.
        val hours = days.associateWith { d -> hoursJson?.optJSONArray(d)?.let { it.getString(0) to it.getString(1) } ?: rowHours }
        // The most common hours are the default; days with other hours keep their own.
        val common = AvailabilityFromHoursGrouping(hours.values).eachCount().maxByOrNull { it.value }?.key ?: rowHours
        // Both active and canceling count as subscribed. Any other value, including the
        // missing-key default none, sets noSubscription.
        val status = row.optString("subscription_status", "none")
        val subscribed = status == "active" || status == "canceling"
        // A date is kept only for a canceling subscription with a non-blank cancel_at; the text
        // null is rejected as well.
        val cancelAt = row.optString("cancel_at").takeIf { status == "canceling" && it.isNotBlank() && it != "null" }
        // Null when the row has no languages array, which keeps the current selection below
        // instead of clearing it; voices on the next line behave the same way.
        val languages = row.optJSONArray("languages")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val voices = row.optJSONObject("language_voices")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
        // Keys read with a state fallback keep the current value when absent. Keys read without
        // one, such as own_phone, greeting or forward_to, become empty strings. Booleans default
        // to false unless a true default is given, as for is_live, record_calls and live_transfer.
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
                    // Only the CALENDAR integration follows google_connected; the others keep
                    // their current values.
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
        // Signed out, or before the first row load, a change stays in state only and nothing is
        // sent.
        if (accessToken.isEmpty() || clientRowId.isEmpty()) return
        viewModelScope.launch {
            // The update object is built with the current row id and invoked at once off the main
            // thread.
            var result = withContext(Dispatchers.IO) { AppViewModelPersistUpdate(this@AppViewModel, patch, clientRowId)() }
            val refreshToken = prefs.getString("refresh_token", null)
            // Any failed update triggers one refresh and one retry while a refresh token is saved.
            // If the refresh returns null, the first failure stays the result.
            if (result.isFailure && refreshToken != null) {
                val fresh = withContext(Dispatchers.IO) { AppViewModelPersistFreshSession(refreshToken)() }
                if (fresh != null) {
                    accessToken = fresh.accessToken
                    // The new refresh token replaces the saved one, so a later resume uses it.
                    prefs.edit().putString("refresh_token", fresh.refreshToken).apply()
                    result = withContext(Dispatchers.IO) { AppViewModelPersistRetryUpdate(this@AppViewModel, patch, clientRowId)() }
                }
            }
            // openVoiceConfigDialog clears liveApplied again, so this message belongs to the
            // latest save.
            result.onSuccess { _uiState.update { it.copy(liveApplied = "Saved — live on your receptionist's next call") } }
                .onFailure { e -> showNotice("Couldn't save: ${e.message}", NoticeKind.ERROR) }
        }
    }

    // ── Shell ───────────────────────────────────────────────────────────────

    fun setTab(tab: NavigationTab) = _uiState.update { it.copy(currentTab = tab) }
    fun toggleTheme() = _uiState.update { it.copy(isDarkMode = !it.isDarkMode) }
    /**
     * The state holds one notice at a time; a new one replaces the one shown, and clearNotice
     * removes it.
     */
    fun showNotice(message: String, kind: NoticeKind = NoticeKind.INFO) =
        _uiState.update { it.copy(notice = AppNotice(message, kind)) }
    fun clearNotice() = _uiState.update { it.copy(notice = null) }

    // ── Calls ───────────────────────────────────────────────────────────────

    fun setSelectedCategory(category: CallCategory) = _uiState.update { it.copy(selectedCategory = category) }
    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }
    /**
     * Kept outside the state; setCallDetailOpen(true) copies it into activeCallDetail, which
     * becomes null when no call was selected.
     */
    fun setSelectedCall(call: CallRecord) { selectedCall = call }
    fun setCallDetailOpen(open: Boolean) = _uiState.update { it.copy(activeCallDetail = if (open) selectedCall else null) }
    fun closeCallDetail() = setCallDetailOpen(false)

    // Flips the call at once in the list and the open detail; a failed save flips it back.
    fun toggleCallHandled(id: String) {
        // An unknown id does nothing. call is the snapshot from before the flip, so
        // !call.isHandled is the new value and call.isHandled is the one restored on failure.
        val call = _uiState.value.callsList.firstOrNull { it.id == id } ?: return
        setCallHandled(id, !call.isHandled)
        // Without a token, as with sample data, the flip stays local and nothing is sent.
        if (accessToken.isEmpty()) return
        viewModelScope.launch {
            // Receives the SupabaseApi object itself and sends the view model's current token with
            // it.
            withContext(Dispatchers.IO) { toggleCallHandledResult(SupabaseApi, id, !call.isHandled) }
                .onFailure { e ->
                    setCallHandled(id, call.isHandled)
                    showNotice("Couldn't update the call: ${e.message}", NoticeKind.ERROR)
                }
        }
    }

    fun sendCallerSms(id: String, message: String) {
        // An unknown id sends nothing. The text goes to the phone number stored on the call.
        val call = _uiState.value.callsList.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { sendCallerSmsRequest(this@AppViewModel, call.phoneNumber, message) }
                .onSuccess { showNotice("Text sent to ${call.callerName}", NoticeKind.SUCCESS) }
                .onFailure { e -> showNotice("Couldn't send the text: ${e.message}", NoticeKind.ERROR) }
        }
    }

    fun syncLeadToCrm(id: String) {
        val call = _uiState.value.callsList.firstOrNull { it.id == id } ?: return
        val url = _uiState.value.complianceSettings.webhookUrl
        // A blank URL stops before any request, with an error notice that points to Setup.
        if (url.isBlank()) {
            showNotice("No CRM webhook URL set — add one in Setup first", NoticeKind.ERROR)
            return
        }
        viewModelScope.launch {
            // The Result carries the status code. Codes 200–299 show as success and any other code
            // as an error; only an exception counts as unreachable.
            withContext(Dispatchers.IO) { postLeadToCrm(url, call) }
                .onSuccess { code ->
                    showNotice("CRM webhook answered HTTP $code", if (code in 200..299) NoticeKind.SUCCESS else NoticeKind.ERROR)
                }
                .onFailure { e -> showNotice("Couldn't reach the CRM webhook: ${e.message}", NoticeKind.ERROR) }
        }
    }

    /**
     * An unknown id sets followUpCall to null. A non-null value is the pending follow-up until it
     * is confirmed or dismissed.
     */
    fun scheduleLeadFollowUp(id: String) =
        _uiState.update { s -> s.copy(followUpCall = s.callsList.firstOrNull { it.id == id }) }

    fun confirmLeadFollowUp(epochMillis: Long) {
        val call = _uiState.value.followUpCall ?: return
        // The pending call is cleared before the request, so after a failure only the notice
        // remains and the follow-up must be started again.
        _uiState.update { it.copy(followUpCall = null) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { createFollowUpEventResult(this@AppViewModel, call, epochMillis) }
                .onSuccess { showNotice("Follow-up with ${call.callerName} added to your calendar", NoticeKind.SUCCESS) }
                .onFailure { e -> showNotice("Couldn't add the follow-up: ${e.message}", NoticeKind.ERROR) }
        }
    }

    fun dismissFollowUpDialog() = _uiState.update { it.copy(followUpCall = null) }

    // Plays the call's recording; a tap on the call that is playing (or loading) stops it.
    fun playRecording(recordingPath: String?, callId: String) {
        val state = _uiState.value
        // Counts as the same call both while its URL loads and while it plays.
        val sameCall = state.playingRecordingCallId == callId || state.recordingLoadingCallId == callId
        // Any player is released first, so at most one recording plays; for the same call this
        // stop is the whole action.
        stopRecording()
        // A null path means there is nothing to fetch. It is only checked for null here; the
        // request uses the call id.
        if (sameCall || recordingPath == null) return
        _uiState.update { it.copy(recordingLoadingCallId = callId) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { AppViewModelPlayCallRecordingRequest(this@AppViewModel, callId)() }
                .onSuccess { url ->
                    if (_uiState.value.recordingLoadingCallId != callId) return@onSuccess
                    val player = MediaPlayer()
                    // Stored before prepareAsync so stopRecording can release the player while it
                    // is still preparing.
                    recordingPlayer = player
                    player.setOnPreparedListener {
                        it.start()
                        // Loading ends and playing starts only when the player is prepared.
                        _uiState.update { s -> s.copy(recordingLoadingCallId = null, playingRecordingCallId = callId) }
                    }
                    player.setOnCompletionListener { stopRecording() }
                    player.setOnErrorListener { _, _, _ ->
                        stopRecording()
                        showNotice("Couldn't play the recording", NoticeKind.ERROR)
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        true
                    }
                    player.setDataSource(url)
                    // Prepares in the background; the prepared or error listener runs later.
                    player.prepareAsync()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(recordingLoadingCallId = null) }
                    showNotice("Couldn't load the recording: ${e.message}", NoticeKind.ERROR)
                }
        }
    }

    // Writes the calls to cache/exports/receptionist-calls.csv; the button reads "Exported!" for a moment.
    fun exportToCsv() {
        viewModelScope.launch {
            // The list is read as it is at launch. runCatching turns any exception thrown by the
            // export into the failure notice.
            runCatching { withContext(Dispatchers.IO) { exportCallsFile(getApplication(), _uiState.value.callsList) } }
                .onSuccess {
                    // onSuccess is inline, so the delay suspends this coroutine; the flag drops
                    // back after 2.5 seconds.
                    _uiState.update { it.copy(isExportCsvSuccess = true) }
                    delay(2500)
                    _uiState.update { it.copy(isExportCsvSuccess = false) }
                }
                .onFailure { e -> showNotice("Couldn't export the calls: ${e.message}", NoticeKind.ERROR) }
        }
    }

    // The call last tapped in the list; setCallDetailOpen(true) opens it.
    private var selectedCall: CallRecord? = null
    /**
     * The single recording player; non-null from its creation until stopRecording releases it.
     */
    private var recordingPlayer: MediaPlayer? = null

    /**
     * Patches the list row and the open detail in one update so both show the same flag. Other
     * calls, and a detail open on another call, are untouched.
     */
    private fun setCallHandled(id: String, handled: Boolean) = _uiState.update { s ->
        s.copy(
            callsList = s.callsList.map { if (it.id == id) it.copy(isHandled = handled) else it },
            activeCallDetail = s.activeCallDetail?.let { if (it.id == id) it.copy(isHandled = handled) else it }
        )
    }

    private fun stopRecording() {
        // With no player, only the two ids are cleared. It is called on a repeat tap, on
        // completion and on error.
        recordingPlayer?.release()
        recordingPlayer = null
        _uiState.update { it.copy(playingRecordingCallId = null, recordingLoadingCallId = null) }
    }

    // ── Test call ───────────────────────────────────────────────────────────

    // Fetches a room for a test call, connects to it, then follows its events and counts the call down.
    fun startTestCall() {
        // The job of an earlier test call is cancelled together with its children, so their
        // updates cannot reach the new call's state.
        simCallJob?.cancel()
        // A fresh SimCallState with the agent's name; the phase and countdown are filled in once
        // the room connects.
        _uiState.update { it.copy(simCall = SimCallState(agentName = it.agentSettings.name)) }
        simCallJob = viewModelScope.launch {
            try {
                // getOrThrow turns a failed fetch into the generic Exception branch below.
                val sim = withContext(Dispatchers.IO) { fetchSimulatedCallResult() }.getOrThrow()
                val room = Room()
                // Stored before connecting so mute and end can reach the room even while it
                // connects.
                simRoom = room
                // Collect before connecting, so no event of the room is missed.
                launch { connectSimCall(room, this@AppViewModel) }
                // Suspends until the room is joined; a failure falls through to the Exception
                // branch.
                room.connect(sim.url, sim.token)
                // The countdown starts at the server's maxSeconds.
                _uiState.update { it.copy(simCall = it.simCall?.copy(phase = SimCallPhase.CONNECTED, secondsLeft = sim.maxSeconds)) }
                // Runs as a child of simCallJob, so cancelling that job stops the countdown too.
                launch { pollSimCallConnection(sim.maxSeconds) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled or replaced test call is not shown as
                // FAILED.
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(simCall = it.simCall?.copy(phase = SimCallPhase.FAILED, error = e.message ?: "Couldn't start the test call")) }
                cancel() // also stops the event collection of a room that failed to connect
            }
        }
    }

    fun toggleSimCallMute() {
        // With no test call, returns before anything changes.
        val muted = !(_uiState.value.simCall?.isMuted ?: return)
        // The state flips first. With a room, the microphone follows: it is enabled exactly when
        // the call is not muted.
        _uiState.update { it.copy(simCall = it.simCall?.copy(isMuted = muted)) }
        val room = simRoom ?: return
        // setMicrophoneEnabled suspends, hence the launch.
        viewModelScope.launch { room.localParticipant.setMicrophoneEnabled(!muted) }
    }

    fun endSimulatedCall() {
        // After the ENDED step, simCall is set to null, unlike markSimCallEnded alone, which keeps
        // it with phase ENDED.
        markSimCallEnded()
        _uiState.update { it.copy(simCall = null) }
    }

    // Marks the call ENDED, stops following the room and counting down, and leaves the room.
    internal fun markSimCallEnded() {
        // Calling this again with nothing running only rewrites the phase; with no call it changes
        // nothing.
        _uiState.update { it.copy(simCall = it.simCall?.copy(phase = SimCallPhase.ENDED, isAgentSpeaking = false)) }
        simCallJob?.cancel()
        simCallJob = null
        simRoom?.disconnect()
        simRoom = null
    }

    // The running test call: its start, event collection and countdown (children), and its room.
    private var simCallJob: Job? = null
    /**
     * The connected test-call room, or null; startTestCall sets it and markSimCallEnded
     * disconnects and clears it.
     */
    private var simRoom: Room? = null

    // ── Receptionist ────────────────────────────────────────────────────────

    // The main voice is picked from the English voices; other languages pick theirs in voicesByLanguage.
    val availableVoices: List<AgentVoice> get() = VoiceCatalog.voices.filter { it.language == "en" }
    val voiceLanguages: List<VoiceLanguage> get() = VoiceCatalog.languages
    val voicesByLanguage: Map<String, List<AgentVoice>> get() = VoiceCatalog.voices.groupBy { it.language }

    /**
     * Each opening starts with an empty transcript.
     */
    fun openTalkToCourtneyDemo() = _uiState.update { it.copy(isTalkToCourtneyOpen = true, talkSimulationMessages = emptyList()) }

    fun closeTalkToCourtneyDemo() = _uiState.update {
        it.copy(isTalkToCourtneyOpen = false, talkSimulationMessages = emptyList(), isSimulatingVoiceInput = false)
    }

    // The owner speaks as a caller; the receptionist answers from what the app knows of the business.
    fun sendUserSpeechInDemo(message: String) {
        // A blank message is still added. It has no meaningful words and matches no keyword, so it
        // is answered with the greeting.
        val text = message.trim()
        _uiState.update {
            it.copy(talkSimulationMessages = it.talkSimulationMessages + TranscriptMessage("You", text, demoClock()), isSimulatingVoiceInput = true)
        }
        viewModelScope.launch {
            // Snapshot taken after the owner's line was added; the reply is computed from it off
            // the main thread.
            val state = _uiState.value
            val reply = withContext(Dispatchers.Default) { demoReply(text, state) }
            // The reply is appended to the transcript as it is then, so other lines added
            // meanwhile are kept.
            _uiState.update {
                it.copy(
                    talkSimulationMessages = it.talkSimulationMessages +
                        TranscriptMessage(it.agentSettings.name.ifBlank { "Your receptionist" }, reply, demoClock()),
                    isSimulatingVoiceInput = false
                )
            }
        }
    }

    /**
     * Clears liveApplied so an earlier save's message does not show in the new dialog.
     */
    fun openVoiceConfigDialog() = _uiState.update { it.copy(isVoiceConfigDialogOpen = true, liveApplied = null) }

    fun closeVoiceConfigDialog() {
        // A preview still playing stops with the dialog.
        stopVoicePreview()
        _uiState.update { it.copy(isVoiceConfigDialogOpen = false) }
    }

    fun selectVoice(voiceId: String) {
        _uiState.update { it.copy(agentSettings = it.agentSettings.copy(selectedVoiceId = voiceId)) }
        // Only voice_id is sent, so the other voice fields on the row stay as they are.
        persist(JSONObject().put("voice_id", voiceId))
    }

    fun updateVoiceSpeed(speed: Float) = saveVoiceTuning { it.copy(speed = speed) }

    // With useToneSuggestedSpeed the speed follows the tone.
    fun updateVoiceTone(tone: VoiceTone) = saveVoiceTuning {
        // With the switch off, the current speed stays and only the tone changes.
        if (_uiState.value.useToneSuggestedSpeed) VoiceTuningSettings(tone.suggestedSpeed, tone) else it.copy(tone = tone)
    }

    fun setUseToneSuggestedSpeed(use: Boolean) {
        _uiState.update { it.copy(useToneSuggestedSpeed = use) }
        // Turning the switch on snaps the speed to the current tone at once. Turning it off only
        // changes the flag, which is not persisted.
        if (use) saveVoiceTuning { it.copy(speed = it.tone.suggestedSpeed) }
    }

    fun resetVoiceTuning() = saveVoiceTuning {
        // Default tuning; with the switch on, its speed follows the default tone instead of the
        // default speed.
        VoiceTuningSettings().let { reset -> if (_uiState.value.useToneSuggestedSpeed) reset.copy(speed = reset.tone.suggestedSpeed) else reset }
    }

    fun selectLanguageVoice(code: String, voiceId: String) {
        _uiState.update { it.copy(agentSettings = it.agentSettings.copy(languageVoices = it.agentSettings.languageVoices + (code to voiceId))) }
        // The whole language_voices map is sent, not only the changed pair, so the row holds the
        // full set.
        persist(JSONObject().put("language_voices", JSONObject(_uiState.value.agentSettings.languageVoices)))
    }

    fun playVoicePreview(voiceId: String) {
        // A voice missing from the catalog is still previewed; its other fields are empty strings,
        // so language and sample text are empty.
        val voice = VoiceCatalog.voices.firstOrNull { it.id == voiceId } ?: AgentVoice(voiceId, "", "", "")
        playVoicePreview(voiceId, voice.language, voice.sampleText)
    }

    // Fetches the sample spoken at the current speed, writes it to the cache and plays it;
    // activePreviewVoiceId is set while it loads, isPlayingVoicePreview once it plays.
    fun playVoicePreview(voiceId: String, language: String, text: String) {
        stopVoicePreview()
        // Any earlier preview is released first. activePreviewVoiceId marks this request as the
        // current one.
        _uiState.update { it.copy(activePreviewVoiceId = voiceId) }
        viewModelScope.launch {
            // Every preview overwrites the same cache file.
            val file = File(getApplication<Application>().cacheDir, "voice_preview.wav")
            val result = withContext(Dispatchers.IO) {
                // Gets the agent settings as they are now, which carry the speed. mapCatching
                // turns a failed file write into a failed Result too.
                AppViewModelPlayVoicePreviewRequest(this@AppViewModel, voiceId, _uiState.value.agentSettings, text, language)()
                    .mapCatching { bytes -> file.writeBytes(bytes) }
            }
            // A stop or another preview while loading leaves this one unplayed.
            if (_uiState.value.activePreviewVoiceId != voiceId) return@launch
            // mapCatching sends a player error, such as a failed prepare, to the same onFailure as
            // a failed download.
            result.mapCatching {
                previewPlayer = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    setOnCompletionListener { stopVoicePreview() }
                    // prepare runs synchronously on viewModelScope's main dispatcher, reading the
                    // local file just written.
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
        // With no player, this only resets the two preview fields.
        _uiState.update { it.copy(activePreviewVoiceId = null, isPlayingVoicePreview = false) }
    }

    /**
     * The preview player, apart from the recording player, so a preview and a recording can each
     * be stopped on their own.
     */
    private var previewPlayer: MediaPlayer? = null

    // Applies [change] to the voice tuning and saves speed and tone to the client row.
    private fun saveVoiceTuning(change: (VoiceTuningSettings) -> VoiceTuningSettings) {
        // change receives the tuning inside update. The saved values are read back after the
        // update rather than taken from change's result.
        _uiState.update { it.copy(agentSettings = it.agentSettings.copy(voiceTuning = change(it.agentSettings.voiceTuning))) }
        val tuning = _uiState.value.agentSettings.voiceTuning
        // Speed is sent as a double and tone by enum name, the forms applyClientRow reads back
        // with optDouble and VoiceTone.valueOf.
        persist(JSONObject().put("voice_speed", tuning.speed.toDouble()).put("voice_tone", tuning.tone.name))
    }

    /**
     * Removed from both the question and the compared text. Words of three letters or fewer are
     * dropped anyway, so every entry here has at least four.
     */
    private val demoFillerWords = setOf("what", "your", "does", "have", "with", "that", "this", "when", "where", "there", "about", "could", "would", "like", "want", "need", "please")

    /**
     * The current local time, for example 3:07 PM, stamped on each transcript line.
     */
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
        // Example: What are your opening hours? splits into what, are, your, opening, hours; after
        // the length and filler filter, asked is opening and hours.
        val asked = words(message)
        val lower = message.lowercase()
        val details = state.businessDetails
        // The FAQ sharing the most words wins, the first one on a tie. A FAQ with no shared word
        // is not used. With asked as above, a FAQ question about hours shares hours, so its answer
        // returns before the hours rule.
        val faq = state.faqList.maxByOrNull { (words(it.question) intersect asked).size }
        if (faq != null && (words(faq.question) intersect asked).isNotEmpty()) return faq.answer
        // Plain substring checks on the whole lowercase message, so hours, opening and closed all
        // match too.
        if (listOf("hour", "open", "close").any { it in lower }) {
            val av = state.availabilityConfig
            val hours = state.agentSettings.businessHoursText
                .ifBlank { "${formatWorkingDays(av.workingDays)} ${av.startTime} – ${av.endTime}" }
            return "We're open $hours."
        }
        // Both the phone and address answers need a non-blank value; otherwise the message falls
        // through to the knowledge sentences. locat catches location and located.
        if (listOf("phone", "number").any { it in lower } && details.ownPhone.isNotBlank()) return "You can reach us at ${details.ownPhone}."
        if (listOf("address", "where", "locat").any { it in lower } && details.address.isNotBlank()) return "We're at ${details.address}."
        // Splits baseKnowledge after each . ! or ? followed by whitespace. The sentence with the
        // most shared words is returned as written.
        val sentence = baseKnowledge.split(Regex("(?<=[.!?])\\s+")).maxByOrNull { (words(it) intersect asked).size }
        if (sentence != null && (words(sentence) intersect asked).isNotEmpty()) return sentence
        // Used when nothing matched, including for an empty knowledge text and FAQ list.
        return state.agentSettings.customGreeting.ifBlank { "Thanks for calling ${details.businessName}! How can I help you today?" }
    }

    // ── Setup ───────────────────────────────────────────────────────────────

    fun openBusinessDetailsDialog() { _uiState.update { it.copy(isBusinessDetailsDialogOpen = true) } }
    fun closeBusinessDetailsDialog() { _uiState.update { it.copy(isBusinessDetailsDialogOpen = false) } }
    fun updateBusinessDetails(name: String, type: String, phone: String, website: String, address: String) {
        _uiState.update {
            it.copy(
                businessDetails = it.businessDetails.copy(businessName = name, businessType = type, ownPhone = phone, website = website, address = address),
                isBusinessDetailsDialogOpen = false
            )
        }
        // The dialog closes in the same update as the edit, and all five fields are saved
        // together.
        persist(JSONObject().put("business_name", name).put("business_type", type).put("own_phone", phone).put("website", website).put("address", address))
    }
    // Reads the site through the onboarding service: its findings, or the failure's message, for the dialog.
    fun scrapeWebsiteAutoFill(site: String) {
        // Clears the findings and hint; the summary shows progress until the result or the error
        // message replaces it.
        _uiState.update { it.copy(scrapeSummary = "Reading your website…", scrapeFindings = null, websiteHint = "") }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { scrapeWebsiteAutoFillRequest(site) }
                .onSuccess { json ->
                    val knowledge = json.optJSONArray("knowledge")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                    val findings = SiteReadFindings(
                        url = json.optString("url"), details = json.optString("details"), knowledge = knowledge,
                        hours = json.optString("hours"), phone = json.optString("phone")
                    )
                    // The summary names business_name, or the URL when that is blank.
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
        // The number is not edited here. The code is derived from the kept number and the new
        // mode, then saved with the carrier.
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
        // A day already in the set is removed, otherwise it is added. Its dayHours entry stays
        // either way; only working days are saved.
        updateAvailability { it.copy(workingDays = if (day in it.workingDays) it.workingDays - day else it.workingDays + day) }
    }
    // A preset is the hours of every day: days with hours of their own take it too.
    fun applyHoursPreset(start: String, end: String) {
        // Emptying dayHours makes the preset the hours of every working day.
        updateAvailability { it.copy(startTime = start, endTime = end, dayHours = emptyMap()) }
    }
    fun setDayHours(day: String, start: String, end: String) {
        // Adds or replaces the day's own pair. The day need not be working, but such a pair is
        // only saved once the day is.
        updateAvailability { it.copy(dayHours = it.dayHours + (day to (start to end))) }
    }
    fun updateSlotDuration(minutes: Int) { updateAvailability { it.copy(slotDurationMinutes = minutes) } }
    fun updateBufferMinutes(minutes: Int) { updateAvailability { it.copy(bufferMinutes = minutes) } }
    fun updateTimeZone(timeZone: String) {
        // businessZoneId changes first for use in the app; the zone string is saved with the rest
        // of the availability.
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
        // Only these three compliance fields are sent; the recording and live-transfer switches
        // are not part of this save.
        persist(JSONObject().put("recording_statement", recordingStatement).put("transfer_number", transferNumber).put("webhook_url", webhookUrl))
    }
    // Opens Google's consent page in the browser; the connection is made there.
    fun connectGoogleCalendar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { connectGoogleCalendarResult(this@AppViewModel) }
                .onSuccess { url ->
                    googleConsentOpened = true
                    openBrowserUrl(url)
                }
                .onFailure { e -> showNotice("Couldn't connect Google Calendar: ${e.message}", NoticeKind.ERROR) }
        }
    }
    // Back from the consent page: the client row says whether the calendar is connected now.
    fun refreshGoogleConnection() {
        // Only the first call after the consent page does anything. The flag is cleared before the
        // request, so repeated returns do not re-read.
        if (!googleConsentOpened) return
        googleConsentOpened = false
        viewModelScope.launch { withContext(Dispatchers.IO) { fetchLiveClientRow() }.onSuccess { applyClientRow(it) } }
    }
    fun disconnectGoogleCalendar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { disconnectGoogleCalendarRequest() }
                .onSuccess {
                    // State changes only after the server confirms; a failure keeps the calendar
                    // shown as connected.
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
        // Every change sends the whole configuration, not just the changed field.
        _uiState.update { it.copy(availabilityConfig = change(it.availabilityConfig)) }
        val av = _uiState.value.availabilityConfig
        val hours = JSONObject()
        // day_hours gets an entry for each working day, its own pair or the common one, so the
        // saved map is complete even though the state keeps only the exceptions. Example: Mon–Fri
        // working with a common 9–5, and Sat hours set while Sat is not working, gives five
        // entries of 9–5 and no Sat.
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

    // ── Home and appointments ───────────────────────────────────────────────

    fun openAddAppointmentDialog() = _uiState.update { it.copy(isAddAppointmentDialogOpen = true) }
    fun closeAddAppointmentDialog() = _uiState.update { it.copy(isAddAppointmentDialogOpen = false) }

    // Asks the line for [date]'s open slots; an answer for a day no longer asked for is dropped.
    fun loadOpenSlots(date: String) {
        // Clears the slots and records the date first; the date later identifies which answer is
        // current.
        _uiState.update { it.copy(openSlotsDate = date, openSlotsLoading = true, openSlotsClosed = false, openSlots = emptyList()) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { AppViewModelLoadOpenSlotsRequest(this@AppViewModel, date)() }
                .onSuccess { day ->
                    _uiState.update {
                        // An answer for an earlier date leaves the state unchanged, loading flag
                        // included, and the newer request clears the flag.
                        if (it.openSlotsDate != date) it
                        else it.copy(openSlots = day.slots, openSlotsClosed = day.closed, openSlotsLoading = false)
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(openSlotsLoading = false) }
                    // A failure for any date clears the loading flag and shows a notice.
                    showNotice("Couldn't load open times: ${e.message}", NoticeKind.ERROR)
                }
        }
    }

    fun addNewAppointment(name: String, phone: String, startIso: String, label: String) {
        viewModelScope.launch {
            // Books against clientId from the row, not clientRowId, using the dialog's name and
            // phone.
            withContext(Dispatchers.IO) { bookAppointmentResult(_uiState.value.clientId, startIso, name, phone) }
                .onSuccess { booked ->
                    _uiState.update { it.copy(isAddAppointmentDialogOpen = false) }
                    showNotice("Booked $label · confirmation ${booked.confirmationCode}", NoticeKind.SUCCESS)
                    // The list is reloaded from the server rather than patched, so the new
                    // appointment appears as stored.
                    reloadAppointments()
                }
                .onFailure { e -> showNotice("Couldn't book: ${e.message}", NoticeKind.ERROR) }
        }
    }

    /**
     * An unknown id leaves selectedAppointmentDetail null.
     */
    fun openAppointmentDetail(id: String, startInReschedule: Boolean = false) = _uiState.update { s ->
        s.copy(selectedAppointmentDetail = s.appointments.firstOrNull { it.id == id }, appointmentDetailStartInReschedule = startInReschedule)
    }

    fun closeAppointmentDetail() =
        _uiState.update { it.copy(selectedAppointmentDetail = null, appointmentDetailStartInReschedule = false) }

    fun confirmAppointment(id: String) = setAppointmentStatus(id, AppointmentStatus.CONFIRMED)
    fun cancelAppointment(id: String) = setAppointmentStatus(id, AppointmentStatus.CANCELLED)

    // Moves the appointment (by its confirmation code) to the open slot [startIso].
    fun rescheduleAppointment(id: String, startIso: String, label: String) {
        // An unknown id, or a null code, stops here without a request.
        val code = _uiState.value.appointments.firstOrNull { it.id == id }?.confirmationCode ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { rescheduleAppointmentRequest(code, startIso) }
                .onSuccess {
                    showNotice("Moved to $label", NoticeKind.SUCCESS)
                    reloadAppointments()
                }
                .onFailure { e -> showNotice("Couldn't reschedule: ${e.message}", NoticeKind.ERROR) }
        }
    }

    // Texts the client a reminder from the business's line.
    fun sendAppointmentReminderSms(id: String) {
        val apt = _uiState.value.appointments.firstOrNull { it.id == id } ?: return
        val business = _uiState.value.businessDetails.businessName
        // A blank service reads as appointment; the date string and code come from the stored
        // appointment as they are.
        val text = "Hi ${apt.clientName}, a reminder of your ${apt.serviceRequested.ifBlank { "appointment" }} with $business " +
            "on ${apt.dateTimeString}. Confirmation code ${apt.confirmationCode}."
        viewModelScope.launch {
            withContext(Dispatchers.IO) { sendAppointmentReminderSmsRequest(this@AppViewModel, apt.clientPhone, text) }
                .onSuccess { showNotice("Reminder sent to ${apt.clientName}", NoticeKind.SUCCESS) }
                .onFailure { e -> showNotice("Couldn't send the reminder: ${e.message}", NoticeKind.ERROR) }
        }
    }

    /**
     * Unlike setCallHandled, state changes only after the server accepts, so there is nothing to
     * roll back.
     */
    private fun setAppointmentStatus(id: String, status: AppointmentStatus) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { AppViewModelPersistAppointmentStatusRequest(this@AppViewModel, id, status.name)() }
                .onSuccess {
                    _uiState.update { s ->
                        s.copy(
                            appointments = s.appointments.map { if (it.id == id) it.copy(status = status) else it },
                            selectedAppointmentDetail = s.selectedAppointmentDetail?.let { if (it.id == id) it.copy(status = status) else it }
                        )
                    }
                    // The notice uses the status's label in lower case.
                    showNotice("Appointment ${status.label.lowercase()}", NoticeKind.SUCCESS)
                }
                .onFailure { e -> showNotice("Couldn't update the appointment: ${e.message}", NoticeKind.ERROR) }
        }
    }

    // Reloads the appointments and refreshes the open one from them.
    private suspend fun reloadAppointments() {
        // Suspends so callers await it in their own coroutine. The open detail is replaced by the
        // reloaded row with the same id, or kept as it was if that id is gone. A failed load
        // changes nothing.
        withContext(Dispatchers.IO) { fetchLiveAppointments(_uiState.value.businessZoneId) }
            .onSuccess { list ->
                _uiState.update { s ->
                    s.copy(
                        appointments = list,
                        selectedAppointmentDetail = s.selectedAppointmentDetail?.let { open -> list.firstOrNull { it.id == open.id } ?: open }
                    )
                }
            }
    }

    // ── Plan, billing and chatbot ───────────────────────────────────────────

    // The voice plans the receptionist's script names; the profile's plan is the current one.
    val pricingPlans: List<PricingPlan>
        get() = listOf(
            PricingPlan("solo", "Solo", 39.99, 40, languagesCount = 1, description = "For one-person shops"),
            PricingPlan("starter", "Starter", 59.99, 100, languagesCount = 2, description = "For small teams"),
            PricingPlan("pro", "Pro", 99.99, 200, languagesCount = 3, description = "For busy front desks"),
            PricingPlan("growth", "Growth", 169.99, 350, languagesCount = 5, description = "For growing businesses"),
            PricingPlan("scale", "Scale", 249.99, 650, languagesCount = 8, description = "For multi-location teams"),
        ).map { it.copy(isCurrent = it.id == lastKnownPlan) }
    // Opens the hosted checkout for the owner's plan (the first plan when the row's plan is not a voice plan).
    fun startTrial() = openCheckout(pricingPlans.firstOrNull { it.id == lastKnownPlan } ?: pricingPlans.first())
    fun openPlanUpgradeDialog() {
        _uiState.update { it.copy(isPlanUpgradeDialogOpen = true, billingError = null, billingNotice = null) }
        // Chat usage loads only when signed in and the plan includes chat.
        if (accessToken.isNotEmpty() && _uiState.value.userProfile.planFeatures.chat) loadChatUsage()
    }
    fun closePlanUpgradeDialog() = _uiState.update { it.copy(isPlanUpgradeDialogOpen = false) }
    fun changePlan(planId: String) {
        // An unknown plan id does nothing.
        val plan = pricingPlans.firstOrNull { it.id == planId } ?: return
        // Without a subscription there is nothing to change: the hosted checkout for the plan opens instead.
        if (!_uiState.value.hasSubscription) return openCheckout(plan)
        // With a subscription, the plan change goes through runBillingChange, which shows
        // changePlanResult's message.
        runBillingChange { changePlanResult(this@AppViewModel, plan) }
    }
    /**
     * Each of these changes re-reads the row afterwards, so plan, status, cancel date and add-on
     * come from the server.
     */
    fun cancelSubscription() = runBillingChange { cancelPlanResult(this@AppViewModel) }
    fun resumePlan() = runBillingChange { resumePlanRequest(this@AppViewModel).map { "Your plan is resumed; billing continues as before." } }
    fun addRecordingsAddon() = runBillingChange { addRecordingsAddonResult(this@AppViewModel).map { "Recordings add-on is on: call playback is unlocked." } }
    fun openBillingPortal() = openBillingPage { AppViewModelOpenBillingPortalRequest(this@AppViewModel)() }
    fun loadChatUsage() {
        // An earlier error stays until a count arrives (see ChatUsageCard).
        _uiState.update { it.copy(isLoadingChatUsage = true) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { fetchChatUsageRequest() }
                // The count runs from the 1st of the calendar month, not from the billing date.
                .onSuccess { usage -> _uiState.update { it.copy(chatUsage = usage, chatUsageError = null, isLoadingChatUsage = false, billingPeriodKnown = false) } }
                .onFailure { e -> _uiState.update { it.copy(chatUsageError = e.message ?: "Couldn't load chat usage", isLoadingChatUsage = false) } }
        }
    }
    fun openWebDashboard() = openBrowserUrl(WEB_DASHBOARD_URL)

    /**
     * Checkout for one plan goes through the same busy and error handling as the billing portal.
     */
    private fun openCheckout(plan: PricingPlan) = openBillingPage { createCheckoutResult(this@AppViewModel, plan) }

    // Fetches the URL of a hosted billing page (checkout, portal) and opens it in the browser.
    private fun openBillingPage(fetch: suspend () -> Result<String>) {
        // Clears earlier billing messages and marks billing busy until the fetch ends.
        _uiState.update { it.copy(isBillingBusy = true, billingError = null, billingNotice = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { fetch() }
            result.onSuccess { openBrowserUrl(it) }
            // Busy clears in both cases. billingError is null on success because exceptionOrNull
            // is null then.
            _uiState.update { it.copy(isBillingBusy = false, billingError = result.exceptionOrNull()?.let { e -> e.message ?: "Billing is unreachable" }) }
        }
    }

    // Runs one subscription change; on success shows its message and reloads the row (plan, status, cancel date, add-on).
    private fun runBillingChange(change: suspend () -> Result<String>) {
        // Same busy and message reset as openBillingPage.
        _uiState.update { it.copy(isBillingBusy = true, billingError = null, billingNotice = null) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { change() }
                .onSuccess { message ->
                    withContext(Dispatchers.IO) { fetchLiveClientRow() }.onSuccess { applyClientRow(it) }
                    // Runs after the row re-read, so the new plan is already in state when the
                    // notice appears. A failed re-read is ignored.
                    _uiState.update { it.copy(isBillingBusy = false, billingNotice = message) }
                }
                .onFailure { e -> _uiState.update { it.copy(isBillingBusy = false, billingError = e.message ?: "Billing is unreachable") } }
        }
    }

    /**
     * Started from the application context, which has no activity task, hence
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private fun openBrowserUrl(url: String) = getApplication<Application>().startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

    companion object {
        // Merges transcript segments (id, text, final) into [lines]: a known id updates its line, a new one is appended.
        fun mergeTranscript(
            lines: List<SimCallLine>,
            segments: List<Triple<String, String, Boolean>>,
            remote: Boolean,
        ): List<SimCallLine> {
            // Works on a copy, so the given list is not changed.
            val merged = lines.toMutableList()
            for ((id, text, final) in segments) {
                // Example: lines a Hi, segments a Hi there final and b Hello not final. a is
                // updated in place and b is appended with isAgent set from remote. A repeated id
                // in one batch updates the line added earlier.
                val i = merged.indexOfFirst { it.id == id }
                if (i >= 0) merged[i] = merged[i].copy(text = text, isFinal = final)
                else merged += SimCallLine(id, text, isAgent = remote, isFinal = final)
            }
            return merged
        }
    }
}

// Calls and leads (calls with a lead category) per started hour, in hour order.
internal fun hourlyTrafficOf(calls: List<CallRecord>): List<HourlyTrafficData> =
    calls.filter { it.startedHour != null }.groupBy { it.startedHour!! }.toSortedMap().map { (hour, list) ->
        val label = when {
            // Example: hours 0, 9, 12 and 15 become 12 AM, 9 AM, 12 PM and 3 PM. Calls with a null
            // startedHour are left out, and hours with no calls get no entry.
            hour == 0 -> "12 AM"
            hour < 12 -> "$hour AM"
            hour == 12 -> "12 PM"
            else -> "${hour - 12} PM"
        }
        // The second count is all calls in the hour; the third counts only those with category
        // LEADS.
        HourlyTrafficData(label, list.size, list.count { it.category == CallCategory.LEADS })
    }
