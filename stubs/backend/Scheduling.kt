// Stand-in backend's scheduling: open slots from a client row's availability, booking, moving, and the calendar feed.
package com.example.stubs.backend

import com.example.model.businessZone
import com.example.stubs.backend.Backend.Account
import com.example.stubs.backend.Backend.Failure
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.TextStyle
import java.util.Locale

internal val CLOCK: DateTimeFormatter = DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("h:mm a").toFormatter(Locale.US)

internal fun zoneOf(row: JSONObject): ZoneId = businessZone(row.optString("time_zone"))

private fun clockTime(text: String): LocalTime =
    runCatching { LocalTime.parse(text.trim(), CLOCK) }.getOrElse { LocalTime.parse(text.trim()) }

/**
 * The open slot starts of [date] in the business's zone: its working hours cut into slot-long pieces
 * (a buffer between them), less those past or overlapping a booked appointment other than [moving];
 * null when the business is closed that day.
 */
internal fun openSlots(account: Account, date: LocalDate, moving: JSONObject? = null): List<ZonedDateTime>? {
    val row = account.row
    val zone = zoneOf(row)
    val day = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)
    val days = row.optJSONArray("working_days")
    if (days == null || (0 until days.length()).none { days.getString(it).take(3).equals(day, ignoreCase = true) }) return null
    val hours = row.optJSONObject("day_hours")?.optJSONArray(day)
    val open = clockTime(hours?.optString(0) ?: row.optString("start_time", "09:00 AM"))
    val close = date.atTime(clockTime(hours?.optString(1) ?: row.optString("end_time", "05:00 PM")))
    val length = row.optInt("slot_minutes", 30).coerceAtLeast(5).toLong()
    val step = length + row.optInt("buffer_minutes", 0).coerceAtLeast(0)
    val booked = account.appointments.filter { it !== moving && it.optString("status") != "CANCELLED" }.map {
        val start = Instant.parse(it.getString("starts_at"))
        start to start.plusSeconds(60L * it.optInt("duration_minutes", 30))
    }
    val now = Instant.now()
    return generateSequence(date.atTime(open)) { it.plusMinutes(step) }
        .takeWhile { !it.plusMinutes(length).isAfter(close) && it.toLocalDate() == date }
        .map { it.atZone(zone) }
        .filter { slot ->
            val start = slot.toInstant()
            val end = start.plusSeconds(60 * length)
            start.isAfter(now) && booked.none { (from, to) -> start.isBefore(to) && from.isBefore(end) }
        }.toList()
}

private fun requireOpen(account: Account, startText: String, moving: JSONObject?): Instant {
    val start = runCatching { Instant.parse(startText) }.getOrElse { throw Failure(400, "Invalid start time") }
    val slots = openSlots(account, start.atZone(zoneOf(account.row)).toLocalDate(), moving)
        ?: throw Failure(409, "The business is closed that day")
    if (slots.none { it.toInstant() == start }) throw Failure(409, "That time is not available")
    return start
}

/** Books an open slot for the business whose client id is "biz"; a confirmation code comes back. */
internal fun book(body: JSONObject): JSONObject {
    val account = Backend.accounts.firstOrNull { it.row.optString("client_id") == body.optString("biz") }
        ?: throw Failure(404, "Business not found")
    val name = body.optString("name").trim().ifEmpty { throw Failure(400, "Name is required") }
    val start = requireOpen(account, body.optString("start"), null)
    val codes = Backend.accounts.flatMap { it.appointments }.map { it.optString("code") }.toSet()
    val code = generateSequence { (1..6).map { CODE_LETTERS.random() }.joinToString("") }.first { it !in codes }
    val appointment = JSONObject().put("id", "apt_" + code.lowercase()).put("client_id", account.row.getString("id"))
        .put("client_name", name).put("client_phone", body.optString("phone").trim()).put("client_email", body.optString("email"))
        .put("service", body.optString("service", "Appointment")).put("starts_at", start.toString())
        .put("duration_minutes", account.row.optInt("slot_minutes", 30)).put("status", "CONFIRMED").put("code", code)
    account.appointments += appointment
    return JSONObject().put("id", appointment.getString("id")).put("code", code).put("starts_at", start.toString())
}

/** Moves the appointment with confirmation "code" to another open slot. */
internal fun move(body: JSONObject): JSONObject {
    val code = body.optString("code").trim()
    val account = Backend.accounts.firstOrNull { account -> account.appointments.any { it.optString("code").equals(code, true) } }
        ?: throw Failure(404, "No appointment with that confirmation code")
    val appointment = account.appointments.first { it.optString("code").equals(code, true) }
    if (appointment.optString("status") == "CANCELLED") throw Failure(409, "That appointment was cancelled")
    val start = requireOpen(account, body.optString("start"), appointment)
    appointment.put("starts_at", start.toString()).put("status", "RESCHEDULED")
    return JSONObject().put("starts_at", start.toString())
}

/** The iCalendar feed of the account whose cal_token is [calToken]: its appointments not cancelled. */
internal fun calendarFeed(calToken: String): String {
    val account = Backend.accounts.firstOrNull { calToken.isNotEmpty() && it.row.optString("cal_token") == calToken }
        ?: throw Failure(404, "Unknown calendar feed")
    val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneId.of("UTC"))
    val events = account.appointments.filter { it.optString("status") != "CANCELLED" }.joinToString("") {
        val start = Instant.parse(it.getString("starts_at"))
        "BEGIN:VEVENT\r\nUID:${it.getString("id")}\r\nDTSTAMP:${stamp.format(Instant.now())}\r\nDTSTART:${stamp.format(start)}\r\n" +
            "DTEND:${stamp.format(start.plusSeconds(60L * it.optInt("duration_minutes", 30)))}\r\n" +
            "SUMMARY:${it.optString("service")} - ${it.optString("client_name")}\r\nEND:VEVENT\r\n"
    }
    return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stand-in//EN\r\n${events}END:VCALENDAR\r\n"
}

private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
