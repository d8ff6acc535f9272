/*
 * Wraps every backend endpoint the app uses in a plain blocking HttpURLConnection call. Each
 * public method builds a path, and a JSON body where needed, and passes it to request, which
 * expects a JSON answer, or straight to exchange when raw bytes come back. The answer is then
 * mapped into the app's model types. Calls that need a user pass the access token from a Session.
 * Sign-in, password reset and public booking send no token. These calls block until the server
 * answers, so callers run them away from the main thread.
 */
package com.example.data

import com.example.model.AppointmentItem
import com.example.model.AppointmentStatus
import com.example.model.CallCategory
import com.example.model.CallRecord
import com.example.model.ChatUsage
import com.example.model.Lead
import com.example.model.TranscriptMessage
import com.example.model.formatCallDuration
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Properties

/**
 * The app's data layer: blocking HTTP calls to the backend; every call returns a Result whose
 * failure carries the server's message.
 */
object SupabaseApi {
    // From settings.properties (main resources): the backend's base URL, this machine.
    val BASE_URL: String = Properties().apply {
        // A missing resource file leaves the Properties empty, so getProperty falls back to the
        // default given on the next line.
        SupabaseApi::class.java.getResourceAsStream("/settings.properties")?.use { load(it) }
    }.getProperty("backend.url", "http://127.0.0.1:8787")

    /**
     * Built by toSession from a sign-in or refresh answer. The email comes from the nested "user"
     * object.
     */
    data class Session(val accessToken: String, val refreshToken: String, val email: String)

    // One day's open slots as (start ISO instant, display label) pairs; closed when the day has no hours.
    data class OpenSlotsDay(val date: String, val slots: List<Pair<String, String>>, val closed: Boolean)

    /**
     * The booked row's id, its confirmation code and its start as the server stored it.
     */
    data class BookedAppointment(val id: String, val confirmationCode: String, val startsAtIso: String)

    data class SimulatedCall(val url: String, val token: String, val agentName: String, val maxSeconds: Int)

    /**
     * Locale.US keeps month and day-of-week names in English whatever the device language. The
     * output is an abbreviated month, the day and a 12-hour time with AM or PM.
     */
    private val callTime = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
    /**
     * Same idea as callTime, with a leading short weekday for appointment cards and dialogs.
     */
    private val appointmentTime = DateTimeFormatter.ofPattern("EEE, MMM d · h:mm a", Locale.US)

    /**
     * Password grant, sent without a bearer token. The JSON answer becomes a Session through
     * toSession.
     */
    fun signInWithEmail(email: String, password: String): Result<Session> =
        request("POST", "/auth/v1/token?grant_type=password", body = JSONObject().put("email", email).put("password", password))
            .map { it.toSession() }

    /**
     * Same token endpoint with the refresh_token grant. It returns a whole new Session built
     * exactly like a sign-in.
     */
    fun refresh(refreshToken: String): Result<Session> =
        request("POST", "/auth/v1/token?grant_type=refresh_token", body = JSONObject().put("refresh_token", refreshToken))
            .map { it.toSession() }

    /**
     * The answer body is dropped, so success only means the server replied with a 2xx status.
     */
    fun requestPasswordReset(email: String): Result<Unit> =
        request("POST", "/auth/v1/recover", body = JSONObject().put("email", email)).map { }

    /**
     * Returned as raw JSON. Callers read the fields they need themselves.
     */
    fun fetchClient(token: String): Result<JSONObject> = request("GET", "/rest/v1/client", token)

    /**
     * The row id is URL-encoded into the query. The Int is the server's "updated" count, read with
     * getInt, so the answer must carry it.
     */
    fun updateClient(token: String, patch: JSONObject, rowId: String): Result<Int> =
        request("POST", "/rest/v1/client?id=${encode(rowId)}", token, patch).map { it.getInt("updated") }

    /**
     * Times are shown in the device's default zone, unlike fetchAppointments, which takes its zone
     * from the caller.
     */
    fun fetchCalls(token: String): Result<List<CallRecord>> = request("GET", "/rest/v1/calls", token).map { json ->
        val zone = ZoneId.systemDefault()
        // Each row becomes a CallRecord. The list is then sorted newest first by parsing
        // startedIso. Rows without a start get a null key, and sortedByDescending puts nulls last.
        // Initials use at most the first two words that start with a letter. For example, "Unknown
        // caller" gives "UC", while a name made only of digits gives "#". The category is
        // upper-cased and matches an enum name either directly or with an "S" added, so "message"
        // finds MESSAGES. Anything unmatched also becomes MESSAGES.
        rows(json).map { row ->
            val name = row.text("caller_name") ?: "Unknown caller"
            val number = row.text("caller_number").orEmpty()
            // started stays null when started_at is absent, which leaves timestamp empty and
            // startedHour null. Instant.parse needs an ISO-8601 instant with an offset or Z.
            val started = row.text("started_at")?.let { Instant.parse(it).atZone(zone) }
            // Upper-casing with Locale.ROOT avoids locale-specific case rules when matching enum
            // names.
            val category = row.text("category").orEmpty().uppercase(Locale.ROOT)
            val transcript = row.optJSONArray("transcript") ?: JSONArray()
            CallRecord(
                id = row.getString("id"),
                callerName = name,
                initials = name.split(' ').filter { it.firstOrNull()?.isLetter() == true }.take(2)
                    .joinToString("") { it.take(1).uppercase(Locale.ROOT) }.ifEmpty { "#" },
                phoneNumber = number,
                timestamp = started?.format(callTime).orEmpty(),
                summary = row.text("summary").orEmpty(),
                category = CallCategory.entries.firstOrNull { it.name == category || it.name == category + "S" } ?: CallCategory.MESSAGES,
                durationSeconds = row.optInt("duration_s"),
                isHandled = row.optBoolean("handled"),
                transcript = (0 until transcript.length()).map { transcript.getJSONObject(it) }.map {
                    // Transcript entries missing "sender" or "text" get empty strings. A missing
                    // "at" is read as 0 before formatCallDuration.
                    TranscriptMessage(it.text("sender").orEmpty(), it.text("text").orEmpty(), formatCallDuration(it.optInt("at")))
                },
                bookedTime = row.text("booked_for"),
                leadEmail = row.text("lead_email"),
                serviceInterest = row.text("service_interest"),
                startedHour = started?.hour,
                startedIso = row.text("started_at").orEmpty(),
                recordingPath = row.text("recording_path"),
                outcome = row.text("outcome").orEmpty(),
                callerNumber = number,
            )
        }.sortedByDescending { call -> call.startedIso.takeIf { it.isNotEmpty() }?.let(Instant::parse) }
    }

    /**
     * Sends only the handled flag for the call whose id is encoded into the query.
     */
    fun updateCallHandled(token: String, id: String, handled: Boolean): Result<Unit> =
        request("POST", "/rest/v1/calls?id=${encode(id)}", token, JSONObject().put("handled", handled)).map { }

    /**
     * Only the leads of the given client row are requested.
     */
    fun fetchLeads(token: String, clientRowId: String): Result<List<Lead>> =
        request("GET", "/rest/v1/leads?client_id=${encode(clientRowId)}", token).map { json ->
            rows(json).map { row ->
                val phone = row.text("phone").orEmpty()
                // contact uses the row's own value if present. Otherwise it uses phone, and email
                // only when phone is empty. A lead with none of the three gets an empty contact.
                val email = row.text("email").orEmpty()
                // Missing name and status fall back to "Lead" and "new". Every other text field
                // falls back to an empty string.
                Lead(
                    id = row.getString("id"),
                    name = row.text("name") ?: "Lead",
                    page = row.text("page").orEmpty(),
                    status = row.text("status") ?: "new",
                    phone = phone,
                    email = email,
                    contact = row.text("contact") ?: phone.ifEmpty { email },
                    message = row.text("message").orEmpty(),
                    crmNotes = row.text("crm_notes").orEmpty(),
                    submittedAt = row.text("submitted_at").orEmpty(),
                )
            }
        }

    /**
     * Each start is converted into the zone the caller passes, so the day and time fields match
     * that zone.
     */
    fun fetchAppointments(token: String, zone: ZoneId): Result<List<AppointmentItem>> =
        request("GET", "/rest/v1/appointments", token).map { json ->
            rows(json).map { row ->
                val startsAt = row.getString("starts_at")
                // The date and time fields below all derive from this zoned value.
                val local = Instant.parse(startsAt).atZone(zone)
                // A status missing or not matching an enum name exactly after upper-casing becomes
                // CONFIRMED.
                val status = row.text("status").orEmpty().uppercase(Locale.ROOT)
                // timeIso drops seconds and nanos, so a local 14:30:45 becomes "14:30", because
                // LocalTime.toString omits zero seconds. durationMinutes defaults to 30 when
                // absent.
                AppointmentItem(
                    id = row.getString("id"),
                    clientName = row.text("client_name").orEmpty(),
                    clientPhone = row.text("client_phone").orEmpty(),
                    clientEmail = row.text("client_email").orEmpty(),
                    dateTimeString = local.format(appointmentTime),
                    dateIso = local.toLocalDate().toString(),
                    timeIso = local.toLocalTime().withSecond(0).withNano(0).toString(),
                    startsAtIso = startsAt,
                    durationMinutes = row.optInt("duration_minutes", 30),
                    serviceRequested = row.text("service").orEmpty(),
                    status = AppointmentStatus.entries.firstOrNull { it.name == status } ?: AppointmentStatus.CONFIRMED,
                    sourceCallId = row.text("source_call_id"),
                    confirmationCode = row.text("code").orEmpty(),
                )
            }
        }

    /**
     * The status text is sent exactly as the caller passes it.
     */
    fun updateAppointmentStatus(token: String, id: String, status: String): Result<Unit> =
        request("POST", "/rest/v1/appointments?id=${encode(id)}", token, JSONObject().put("status", status)).map { }

    /**
     * Slots come from the "slots" array as (start, label) pairs, in server order. A missing array
     * gives an empty list. "closed" is false when absent, which lets callers tell a closed day
     * from a fully booked one.
     */
    fun fetchOpenSlots(token: String, date: String): Result<OpenSlotsDay> =
        request("GET", "/functions/v1/open-slots?date=${encode(date)}", token).map { json ->
            OpenSlotsDay(json.getString("date"), rows(json, "slots").map { it.getString("start") to it.getString("label") }, json.optBoolean("closed"))
        }

    /**
     * Sends no token and names the business by "biz", so it works without a signed-in user.
     */
    fun bookAppointment(biz: String, startIso: String, clientName: String, clientPhone: String): Result<BookedAppointment> =
        request("POST", "/functions/v1/book", body = JSONObject().put("biz", biz).put("start", startIso).put("name", clientName).put("phone", clientPhone))
            .map { BookedAppointment(it.getString("id"), it.getString("code"), it.getString("starts_at")) }

    /**
     * Finds the appointment by its confirmation code, not its id, and sends no token. It returns
     * the new start as the server stored it.
     */
    fun moveAppointment(code: String, startIso: String): Result<String> =
        request("POST", "/functions/v1/move", body = JSONObject().put("code", code).put("start", startIso)).map { it.getString("starts_at") }

    /**
     * Sends the message text in "body". The server's answer is ignored.
     */
    fun sendLineSms(token: String, to: String, body: String): Result<Unit> =
        request("POST", "/functions/v1/sms", token, JSONObject().put("to", to).put("body", body)).map { }

    /**
     * Returns the "url" field the server hands back for this call's recording.
     */
    fun fetchRecordingUrl(token: String, callId: String): Result<String> =
        request("GET", "/functions/v1/recording-url?call_id=${encode(callId)}", token).map { it.getString("url") }

    /**
     * Calls exchange directly because the answer is returned as raw bytes rather than parsed JSON.
     * speed is converted to Double so JSONObject stores it as a plain double.
     */
    fun fetchVoicePreview(token: String, voiceId: String, speed: Float, text: String, language: String): Result<ByteArray> =
        exchange("POST", "/functions/v1/voice-preview", token,
            JSONObject().put("voice_id", voiceId).put("speed", speed.toDouble()).put("text", text).put("language", language))

    /**
     * An empty JSON object still makes this a POST with a JSON content type. agent_name falls back
     * to an empty string and max_seconds to 120.
     */
    fun fetchSimulatedCall(token: String): Result<SimulatedCall> = request("POST", "/functions/v1/sim-call", token, JSONObject()).map {
        SimulatedCall(it.getString("url"), it.getString("token"), it.optString("agent_name"), it.optInt("max_seconds", 120))
    }

    /**
     * Returns the "url" field the server gives for this client row.
     */
    fun fetchGoogleConnectUrl(token: String, clientRowId: String): Result<String> =
        request("GET", "/functions/v1/google-connect?client_id=${encode(clientRowId)}", token).map { it.getString("url") }

    fun googleDisconnect(token: String): Result<Unit> = request("POST", "/functions/v1/google-disconnect", token, JSONObject()).map { }

    /**
     * duration_minutes is sent as given. The answer body is ignored.
     */
    fun createGcalEvent(token: String, title: String, description: String, startIso: String, durationMinutes: Int): Result<Unit> =
        request("POST", "/functions/v1/gcal-event", token, JSONObject().put("title", title).put("description", description)
            .put("start", startIso).put("duration_minutes", durationMinutes)).map { }

    /**
     * Returns the token string the server sends back as "cal_token".
     */
    fun rotateCalToken(token: String, clientRowId: String): Result<String> =
        request("POST", "/functions/v1/cal-token", token, JSONObject().put("client_id", clientRowId)).map { it.getString("cal_token") }

    /**
     * The three counts are required, read with getInt. "since" and "tz" become empty strings when
     * absent.
     */
    fun fetchChatUsage(token: String, clientRowId: String): Result<ChatUsage> =
        request("GET", "/functions/v1/chat-usage?client_id=${encode(clientRowId)}", token).map {
            ChatUsage(it.getInt("conversations"), it.getInt("widget"), it.getInt("whatsapp"), it.optString("since"), it.optString("tz"))
        }

    /**
     * These six share one billing endpoint and differ only in "op" and the optional plan. Some
     * read "url", some "message", and some ignore the body.
     */
    fun createCheckout(token: String, planId: String): Result<String> = billing(token, "checkout", planId).map { it.getString("url") }
    fun fetchBillingPortalUrl(token: String): Result<String> = billing(token, "portal").map { it.getString("url") }
    fun changePlan(token: String, planId: String): Result<String> = billing(token, "change", planId).map { it.getString("message") }
    fun cancelPlan(token: String): Result<String> = billing(token, "cancel").map { it.getString("message") }
    fun resumePlan(token: String): Result<Unit> = billing(token, "resume").map { }
    fun addRecordingsAddon(token: String): Result<Unit> = billing(token, "addon").map { }

    /**
     * putOpt skips a null planId, so ops without a plan send only "op".
     */
    private fun billing(token: String, op: String, planId: String? = null) =
        request("POST", "/functions/v1/billing", token, JSONObject().put("op", op).putOpt("plan", planId))

    private fun JSONObject.toSession() =
        Session(getString("access_token"), getString("refresh_token"), getJSONObject("user").getString("email"))

    // Android's org.json reads a JSON null as the text "null": absent and null both give null here.
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)

    /**
     * A missing or non-array key gives an empty list rather than an error. The key defaults to
     * "rows".
     */
    private fun rows(json: JSONObject, key: String = "rows"): List<JSONObject> =
        json.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()

    /**
     * Uses form encoding, so a space becomes "+" and "&" becomes "%26". For example, "a b&c"
     * encodes as "a+b%26c".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * A blank success body is parsed as "{}", so endpoints that return nothing still yield an
     * empty JSONObject for the map step.
     */
    private fun request(method: String, path: String, token: String? = null, body: JSONObject? = null): Result<JSONObject> =
        exchange(method, path, token, body).map { JSONObject(String(it, Charsets.UTF_8).ifBlank { "{}" }) }

    // One HTTP exchange, JSON body out, raw bytes back; a non-2xx answer fails with the server's message.
    private fun exchange(method: String, path: String, token: String?, body: JSONObject?): Result<ByteArray> = runCatching {
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Waits up to 15 s to connect and 30 s for data. A timeout throws inside runCatching
            // and fails the Result.
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Only calls with a body switch to output mode. doOutput has to be set before
            // outputStream is opened.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // errorStream can be null when the server sends no body, so empty bytes stand in and
            // the message falls through to the status text.
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (status !in 200..299) {
                val error = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                // The message is chosen in order: a non-blank "error", then a non-blank "message",
                // then "Server error" plus the status, for example "Server error 503" when the
                // body is not JSON.
                throw Exception(error?.text("error")?.ifBlank { null } ?: error?.text("message")?.ifBlank { null } ?: "Server error $status")
            }
            bytes
        } finally {
            // Runs whether the exchange succeeds or throws, so every connection is released.
            connection.disconnect()
        }
    }
}
