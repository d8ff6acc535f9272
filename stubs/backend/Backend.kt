// Stand-in for the app's backend (auth, tables, functions, billing, Google Calendar, SMS line, onboarding): an in-memory HTTP server on 127.0.0.1.
package com.example.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves what com.example.data.SupabaseApi calls, from tables seeded at [start]. Sign-in checks the
 * seeded accounts; billing never takes a payment (only [setSubscription] gives an account a
 * subscription); Google Calendar events and SMS messages are kept, readable through [calendarEvents]
 * and [sentSms].
 */
object Backend {
    internal class Account(val email: String, val password: String, val row: JSONObject) {
        val calls = mutableListOf<JSONObject>()
        val leads = mutableListOf<JSONObject>()
        val appointments = mutableListOf<JSONObject>()
        val chats = mutableListOf<JSONObject>()
        val recordings = mutableMapOf<String, ByteArray>()
        val sms = mutableListOf<JSONObject>()
        val events = mutableListOf<JSONObject>()
    }

    internal class Failure(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    internal val accounts = mutableListOf<Account>()
    private val accessTokens = mutableMapOf<String, Account>()
    private val refreshTokens = mutableMapOf<String, Account>()
    // One-off keys in URLs handed out: a recording to play (account, call id) or a Google consent (account, "").
    private val links = mutableMapOf<String, Pair<Account, String>>()
    private val resets = mutableListOf<String>()
    private var server: HttpServer? = null
    internal var base = "http://127.0.0.1:8787"

    /** Starts serving on 127.0.0.1:[port] with the accounts of [seed] (the shape of stubs/seed.json). */
    fun start(seed: String, port: Int = 8787) {
        stop()
        synchronized(this) {
            load(JSONObject(seed))
            base = "http://127.0.0.1:$port"
            // Handlers run on their own threads: reading a site may fetch a page from this very server.
            val pool = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { serve(it) }
                setExecutor(pool)
                start()
            }
        }
    }

    // Not under the lock: a handler waiting for it would keep HttpServer.stop waiting.
    fun stop() {
        val running = synchronized(this) { server.also { server = null } } ?: return
        running.stop(0)
        (running.executor as ExecutorService).shutdownNow()
    }

    /** A test's own subscription for the account: "active", "canceling" or "none". */
    @Synchronized
    fun setSubscription(email: String, status: String) {
        val row = account(email).row.put("subscription_status", status)
        if (status != "canceling") row.put("cancel_at", JSONObject.NULL)
    }

    @Synchronized fun sentSms(email: String): List<JSONObject> = account(email).sms.toList()
    @Synchronized fun calendarEvents(email: String): List<JSONObject> = account(email).events.toList()
    @Synchronized fun passwordResets(): List<String> = resets.toList()

    private fun account(email: String) = accounts.first { it.email.equals(email, ignoreCase = true) }

    private fun load(seed: JSONObject) {
        accounts.clear(); accessTokens.clear(); refreshTokens.clear(); links.clear(); resets.clear()
        val list = seed.getJSONArray("accounts")
        for (i in 0 until list.length()) {
            val given = list.getJSONObject(i)
            val row = given.getJSONObject("row")
            val account = Account(given.getString("email"), given.getString("password"), row.put("email", given.getString("email")))
            val zone = zoneOf(row)
            for ((key, table, time) in listOf(
                Triple("calls", account.calls, "started_at"), Triple("leads", account.leads, "submitted_at"),
                Triple("appointments", account.appointments, "starts_at"), Triple("chats", account.chats, "started_at"),
            )) {
                val rows = given.optJSONArray(key) ?: JSONArray()
                for (j in 0 until rows.length()) {
                    val item = rows.getJSONObject(j).put("client_id", row.getString("id"))
                    // "+1d 10:00" / "-2d 14:05": that many days from today, at that local time.
                    Regex("([+-]\\d+)d (\\d{2}:\\d{2})").matchEntire(item.optString(time))?.let { match ->
                        val (days, clock) = match.destructured
                        item.put(time, LocalDate.now(zone).plusDays(days.toLong()).atTime(LocalTime.parse(clock)).atZone(zone).toInstant().toString())
                    }
                    item.remove("recording_base64")?.let { account.recordings[item.getString("id")] = Base64.getDecoder().decode(it as String) }
                    table += item
                }
            }
            accounts += account
        }
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val text = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Failure(400, "Invalid JSON body") }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val route = exchange.requestMethod + " " + exchange.requestURI.path
            // Reading a site may fetch a page from this very server: it runs outside the lock.
            if (route == "POST /api/onboard") json(readSite(body))
            else synchronized(this) { route(route, query, body, exchange.requestHeaders.getFirst("Authorization")) }
        } catch (failure: Failure) {
            json(JSONObject().put("error", failure.message), failure.status)
        } catch (error: Exception) {
            json(JSONObject().put("error", error.message ?: error.toString()), if (error is org.json.JSONException) 400 else 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun json(value: JSONObject, status: Int = 200) = Reply(status, "application/json", value.toString().toByteArray())
    private fun page(text: String, status: Int = 200) =
        Reply(status, "text/html; charset=utf-8", "<html><body><p>$text</p></body></html>".toByteArray())

    private fun token(length: Int = 24) = UUID.randomUUID().toString().replace("-", "").take(length)

    private fun session(account: Account): Reply {
        val access = "at_" + token(32)
        val refresh = "rt_" + token(32)
        accessTokens[access] = account
        refreshTokens[refresh] = account
        return json(JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
            .put("user", JSONObject().put("email", account.email)))
    }

    private fun route(route: String, query: Map<String, String>, body: JSONObject, authorization: String?): Reply {
        when {
            route == "POST /auth/v1/token" && query["grant_type"] == "password" -> return session(
                accounts.firstOrNull { it.email.equals(body.optString("email").trim(), true) && it.password == body.optString("password") }
                    ?: throw Failure(400, "Invalid login credentials"))
            route == "POST /auth/v1/token" && query["grant_type"] == "refresh_token" -> return session(
                refreshTokens.remove(body.optString("refresh_token")) ?: throw Failure(400, "Invalid Refresh Token: Refresh Token Not Found"))
            // This records the lowercased address and sends nothing, whereas Supabase Auth emails
            // a recovery link.
            route == "POST /auth/v1/recover" -> {
                val email = body.optString("email").trim()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Failure(400, "Unable to validate email address: invalid format")
                resets += email.lowercase()
                return json(JSONObject())
            }
            route == "POST /functions/v1/book" -> return json(book(body))
            route == "POST /functions/v1/move" -> return json(move(body))
            route.startsWith("GET /media/") -> {
                val (account, callId) = links[route.substringAfterLast('/').substringBefore('.')] ?: return page("Not found", 404)
                return Reply(200, "audio/wav", account.recordings.getValue(callId))
            }
            // A single GET of the link marks the account connected. Real Google consent needs the
            // user to sign in and approve, then an authorization code is exchanged; none of that
            // happens here.
            route == "GET /google/consent" -> {
                val (account, _) = links.remove(query["state"].orEmpty()) ?: return page("This link has expired.", 400)
                account.row.put("google_connected", true)
                return page("Google Calendar connected. You can go back to the app.")
            }
            route.startsWith("GET /site/") -> return businessSite(route.substringAfterLast('/'))
            route.startsWith("GET /billing/") -> return page("Billing stand-in: no payment is taken here, the account stays unpaid.")
            route.startsWith("GET /cal/") -> return Reply(200, "text/calendar", calendarFeed(route.substringAfterLast('/').removeSuffix(".ics")).toByteArray())
        }
        // Tokens here are random strings kept until the next start, so they never expire. Supabase
        // access tokens are signed JWTs with an expiry. Any unknown or missing token here gets a
        // 401 with "JWT expired".
        val account = accessTokens[authorization.orEmpty().removePrefix("Bearer ").trim()] ?: throw Failure(401, "JWT expired")
        val row = account.row
        fun ownRow(key: String) { if (query[key] ?: body.optString(key) != row.getString("id")) throw Failure(403, "Not allowed for this business") }
        fun find(table: List<JSONObject>, what: String) = table.firstOrNull { it.getString("id") == query["id"] } ?: throw Failure(404, "$what not found")
        return when (route) {
            "GET /rest/v1/client" -> json(row)
            "POST /rest/v1/client" -> {
                val changed = query["id"] == row.getString("id")
                if (changed) body.keys().forEach { if (it != "id") row.put(it, body.get(it)) }
                json(JSONObject().put("updated", if (changed) 1 else 0))
            }
            "GET /rest/v1/calls" -> rows(account.calls.sortedByDescending { Instant.parse(it.getString("started_at")) })
            "POST /rest/v1/calls" -> {
                find(account.calls, "Call").put("handled", body.getBoolean("handled"))
                json(JSONObject().put("updated", 1))
            }
            "GET /rest/v1/leads" -> rows(account.leads.filter { it.getString("client_id") == query["client_id"] }
                .sortedByDescending { it.optString("submitted_at") })
            "GET /rest/v1/appointments" -> rows(account.appointments.sortedBy { Instant.parse(it.getString("starts_at")) })
            "POST /rest/v1/appointments" -> {
                val status = body.getString("status")
                if (status !in STATUSES) throw Failure(400, "Unknown status $status")
                find(account.appointments, "Appointment").put("status", status)
                json(JSONObject().put("updated", 1))
            }
            "GET /functions/v1/open-slots" -> {
                val date = runCatching { LocalDate.parse(query["date"]) }.getOrElse { throw Failure(400, "Invalid date") }
                val slots = openSlots(account, date)
                json(JSONObject().put("date", date.toString()).put("closed", slots == null).put("slots", JSONArray(slots.orEmpty().map {
                    JSONObject().put("start", it.toInstant().toString()).put("label", it.format(CLOCK))
                })))
            }
            "POST /functions/v1/sms" -> {
                val to = body.optString("to").trim()
                if (to.count { it.isDigit() } < 7) throw Failure(400, "Invalid phone number")
                if (body.optString("body").isBlank()) throw Failure(400, "Message is empty")
                val message = JSONObject().put("id", "sms_" + token(12)).put("from", row.optString("agent_phone")).put("to", to)
                    .put("body", body.getString("body")).put("at", Instant.now().toString())
                account.sms += message
                json(JSONObject().put("id", message.getString("id")))
            }
            "GET /functions/v1/recording-url" -> {
                val callId = query["call_id"].orEmpty()
                if (account.calls.none { it.getString("id") == callId } || callId !in account.recordings) throw Failure(404, "No recording for this call")
                val key = token()
                links[key] = account to callId
                json(JSONObject().put("url", "$base/media/$key.wav"))
            }
            "POST /functions/v1/voice-preview" -> {
                val text = body.optString("text").trim()
                if (text.isEmpty()) throw Failure(400, "Nothing to say")
                val voice = body.optString("voice_id").ifBlank { throw Failure(400, "Unknown voice") }
                Reply(200, "audio/wav", voicePreview(voice, body.optDouble("speed", 1.0), text))
            }
            "POST /functions/v1/sim-call" -> json(JSONObject().put("url", base.replace("http", "ws") + "/rtc").put("token", "room_" + token(32))
                .put("agent_name", row.optString("agent_name")).put("max_seconds", SIM_CALL_SECONDS))
            "GET /functions/v1/google-connect" -> {
                ownRow("client_id")
                val state = token()
                links[state] = account to ""
                json(JSONObject().put("url", "$base/google/consent?state=$state"))
            }
            "POST /functions/v1/google-disconnect" -> json(JSONObject().also { row.put("google_connected", false) })
            "POST /functions/v1/gcal-event" -> {
                if (!row.optBoolean("google_connected")) throw Failure(409, "Google Calendar is not connected")
                val start = runCatching { Instant.parse(body.getString("start")) }.getOrElse { throw Failure(400, "Invalid start time") }
                val event = JSONObject().put("id", "evt_" + token(12)).put("title", body.getString("title"))
                    .put("description", body.optString("description")).put("start", start.toString()).put("duration_minutes", body.optInt("duration_minutes", 30))
                account.events += event
                json(JSONObject().put("id", event.getString("id")))
            }
            "POST /functions/v1/cal-token" -> {
                ownRow("client_id")
                json(JSONObject().put("cal_token", token(32).also { row.put("cal_token", it) }))
            }
            "GET /functions/v1/chat-usage" -> {
                ownRow("client_id")
                val zone = zoneOf(row)
                val since = LocalDate.now(zone).withDayOfMonth(1)
                val counted = account.chats.filter { !Instant.parse(it.getString("started_at")).isBefore(since.atStartOfDay(zone).toInstant()) }
                json(JSONObject().put("conversations", counted.size).put("widget", counted.count { it.optString("channel") == "widget" })
                    .put("whatsapp", counted.count { it.optString("channel") == "whatsapp" }).put("since", since.toString()).put("tz", zone.id))
            }
            "POST /functions/v1/billing" -> json(billing(account, body))
            else -> throw Failure(404, "No route for $route")
        }
    }

    // The business's own small website, made from its row: what onboarding's read-site can be pointed at.
    private fun businessSite(clientId: String): Reply {
        val row = accounts.firstOrNull { it.row.optString("client_id") == clientId }?.row ?: return page("Not found", 404)
        val html = "<html><head><title>${row.optString("business_name")}</title></head><body><h1>${row.optString("business_name")}</h1>" +
            "<p>${row.optString("address")}</p><p>Call us: ${row.optString("own_phone")}</p><p>Hours: ${row.optString("business_hours_text")}</p>" +
            row.optString("knowledge").split(". ").joinToString("") { "<p>${it.trim().removeSuffix(".")}.</p>" } + "</body></html>"
        return Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun rows(list: List<JSONObject>) = json(JSONObject().put("rows", JSONArray(list)))

    private fun billing(account: Account, body: JSONObject): JSONObject {
        val row = account.row
        val plan = body.optString("plan")
        fun knownPlan() { if (plan !in PLANS) throw Failure(400, "Unknown plan $plan") }
        val op = body.optString("op")
        when (op) {
            "checkout" -> { knownPlan(); return JSONObject().put("url", "$base/billing/checkout?plan=$plan") }
            "portal" -> return JSONObject().put("url", "$base/billing/portal")
        }
        val status = row.optString("subscription_status", "none")
        if (status != "active" && status != "canceling") throw Failure(402, "No active subscription: start a plan first")
        return when (op) {
            "change" -> {
                knownPlan()
                row.put("plan", plan)
                JSONObject().put("message", "Your plan is now $plan.")
            }
            "cancel" -> {
                if (status != "canceling") {
                    // The stand-in's billing period is the calendar month: the plan runs to its end.
                    row.put("subscription_status", "canceling").put("cancel_at", LocalDate.now(zoneOf(row)).plusMonths(1).withDayOfMonth(1).toString())
                }
                JSONObject().put("message", "Your plan is canceled and stays active until ${row.getString("cancel_at")}.")
            }
            "resume" -> {
                if (status != "canceling") throw Failure(409, "Your plan is not set to cancel")
                row.put("subscription_status", "active").put("cancel_at", JSONObject.NULL)
                JSONObject()
            }
            "addon" -> {
                if (row.optBoolean("recordings_addon")) throw Failure(409, "The recordings add-on is already on")
                row.put("recordings_addon", true)
                JSONObject()
            }
            else -> throw Failure(400, "Unknown billing operation $op")
        }
    }

    private val STATUSES = setOf("CONFIRMED", "COMPLETED", "RESCHEDULED", "CANCELLED")
    private val PLANS = setOf("solo", "starter", "pro", "growth", "scale", "chatstarter", "chatpro", "chatgrowth", "bundlestarter", "bundlepro", "bundlegrowth")
    private const val SIM_CALL_SECONDS = 120
}
