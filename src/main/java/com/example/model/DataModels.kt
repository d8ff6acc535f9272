/*
 * Top-level shared data and stateless helpers: industry receptionist presets, a call-forwarding
 * dial-code builder, zone lookup from a label or a phone number, lead-source labelling, and text
 * formatting for call durations, CSV export and chat-usage sentences. Each function reads only its
 * arguments and the read-only maps declared here, so the functions can be called in any order.
 * businessZone resolves labels through TIME_ZONE_LABEL_TO_IANA, and clientZone resolves phone
 * numbers through AREA_TZ. Both fall back to a fixed zone instead of passing on a bad-zone error.
 * periodWord returns a phrase that fits chatUsageSentence's period argument.
 */
package com.example.model

import java.time.ZoneId
import java.util.Locale

// Greeting presets per industry; `{business}` in the greeting is a placeholder for the business name.
val RECEPTIONIST_PRESETS = listOf(
    ReceptionistPreset(
        id = "trades",
        industry = "Plumbing / HVAC / Electrical",
        emoji = "🔧",
        tone = VoiceTone.PROFESSIONAL_DIRECT,
        voiceSpeed = 1.05f,
        greetingScript = "Thanks for calling {business}! Are you calling about an emergency, or would you like to book a service visit?",
        greetingHint = "Fast and direct — callers usually have a problem right now"
    ),
    ReceptionistPreset(
        id = "clinic",
        industry = "Dental / Medical clinic",
        emoji = "🦷",
        tone = VoiceTone.CALM_REASSURING,
        voiceSpeed = 0.95f,
        greetingScript = "Thank you for calling {business}. Would you like to book an appointment, or do you have a question for the team?",
        greetingHint = "Calm and unhurried — many callers are anxious patients"
    ),
    ReceptionistPreset(
        id = "law",
        industry = "Law firm / Professional services",
        emoji = "⚖️",
        tone = VoiceTone.PROFESSIONAL_DIRECT,
        voiceSpeed = 0.95f,
        greetingScript = "You've reached {business}. May I take your name and a brief note on your matter so the right person can call you back?",
        greetingHint = "Discreet and precise — takes details, promises a call back"
    ),
    ReceptionistPreset(
        id = "realestate",
        industry = "Real estate",
        emoji = "🏡",
        tone = VoiceTone.ENTHUSIASTIC_SALES,
        voiceSpeed = 1.10f,
        greetingScript = "Hi, thanks for calling {business}! Are you calling about a listing, or thinking about selling?",
        greetingHint = "High energy — every call is a potential listing or buyer"
    ),
    ReceptionistPreset(
        id = "restaurant",
        industry = "Restaurant / Café",
        emoji = "🍽️",
        tone = VoiceTone.CASUAL_MODERN,
        voiceSpeed = 1.10f,
        greetingScript = "Thanks for calling {business}! Would you like to make a reservation or place an order?",
        greetingHint = "Quick and friendly — reservations and orders, no friction"
    ),
    ReceptionistPreset(
        id = "salon",
        industry = "Salon & Spa",
        emoji = "💇",
        tone = VoiceTone.WARM_ENGAGING,
        voiceSpeed = 1.00f,
        greetingScript = "Thanks for calling {business}! Would you like to book an appointment with us?",
        greetingHint = "Warm and welcoming — bookings are the whole game"
    ),
    ReceptionistPreset(
        id = "auto",
        industry = "Auto repair / Dealership",
        emoji = "🚗",
        tone = VoiceTone.PROFESSIONAL_DIRECT,
        voiceSpeed = 1.05f,
        greetingScript = "Thanks for calling {business}. Is this about a repair, a quote, or booking your vehicle in?",
        greetingHint = "Straight to the point — quote, repair, or booking"
    ),
    ReceptionistPreset(
        id = "fitness",
        industry = "Gym / Fitness studio",
        emoji = "💪",
        tone = VoiceTone.ENTHUSIASTIC_SALES,
        voiceSpeed = 1.10f,
        greetingScript = "Hey, thanks for calling {business}! Are you interested in a membership or booking a class?",
        greetingHint = "Upbeat — memberships and class bookings"
    ),
    ReceptionistPreset(
        id = "landscaping",
        industry = "Landscaping / Contracting",
        emoji = "🌿",
        tone = VoiceTone.WARM_ENGAGING,
        voiceSpeed = 1.00f,
        greetingScript = "Thanks for calling {business}! Are you looking for a free quote on a project?",
        greetingHint = "Friendly quote-taker — name, address, job details"
    ),
    ReceptionistPreset(
        id = "retail",
        industry = "Retail store",
        emoji = "🛍️",
        tone = VoiceTone.CASUAL_MODERN,
        voiceSpeed = 1.05f,
        greetingScript = "Thanks for calling {business}! How can I help — store hours, stock, or something else?",
        greetingHint = "Casual and helpful — hours, stock checks, directions"
    )
)

/**
 * GSM call-forwarding code for the given number: `**21*<digits>#` when the mode is
 * "Every call", otherwise `*004*<digits>#` (conditional forwarding). Returns "" when
 * the number contains no digits.
 */
fun gsmForwardCode(forwardToNumber: String, forwardMode: String): String {
    // Strips all formatting, so "+1 (416) 555-0100" becomes "14165550100" and the country digit
    // stays in the code.
    val digits = forwardToNumber.filter { it.isDigit() }
    // Without this guard an input with no digits would produce a code with an empty number, such
    // as "**21*#".
    if (digits.isEmpty()) return ""
    // The mode match is exact and case-sensitive, so "every call" or any other string gets the
    // conditional code. For example, "416-555-0100" with "Every call" gives "**21*4165550100#".
    return if (forwardMode == "Every call") "**21*$digits#" else "*004*$digits#"
}

// Business time-zone label -> IANA zone id.
val TIME_ZONE_LABEL_TO_IANA = mapOf(
    "Eastern Time (ET - US & Canada)" to "America/Toronto",
    "Atlantic Time (AST - Halifax)" to "America/Halifax",
    "Central Time (CT - US & Canada)" to "America/Winnipeg",
    "Pacific Time (PT - US & Canada)" to "America/Vancouver",
    "UTC (Coordinated Universal Time)" to "UTC"
)

// Zone for a business time-zone label; unknown labels use Toronto, and the device zone if that fails.
fun businessZone(timeZoneLabel: String): ZoneId =
    runCatching { ZoneId.of(TIME_ZONE_LABEL_TO_IANA[timeZoneLabel] ?: "America/Toronto") }
        .getOrElse { ZoneId.systemDefault() }

// North American area code -> IANA zone id.
val AREA_TZ: Map<String, String> = mapOf(
    "416" to "America/Toronto",
    "647" to "America/Toronto",
    "437" to "America/Toronto",
    "905" to "America/Toronto",
    "289" to "America/Toronto",
    "365" to "America/Toronto",
    "742" to "America/Toronto",
    "613" to "America/Toronto",
    "343" to "America/Toronto",
    "753" to "America/Toronto",
    "519" to "America/Toronto",
    "226" to "America/Toronto",
    "548" to "America/Toronto",
    "705" to "America/Toronto",
    "249" to "America/Toronto",
    "683" to "America/Toronto",
    "807" to "America/Toronto",
    "514" to "America/Toronto",
    "438" to "America/Toronto",
    "450" to "America/Toronto",
    "579" to "America/Toronto",
    "418" to "America/Toronto",
    "581" to "America/Toronto",
    "819" to "America/Toronto",
    "873" to "America/Toronto",
    "902" to "America/Halifax",
    "782" to "America/Halifax",
    "506" to "America/Moncton",
    "709" to "America/St_Johns",
    "204" to "America/Winnipeg",
    "431" to "America/Winnipeg",
    "306" to "America/Regina",
    "639" to "America/Regina",
    "403" to "America/Edmonton",
    "587" to "America/Edmonton",
    "780" to "America/Edmonton",
    "825" to "America/Edmonton",
    "368" to "America/Edmonton",
    "604" to "America/Vancouver",
    "778" to "America/Vancouver",
    "236" to "America/Vancouver",
    "672" to "America/Vancouver",
    "250" to "America/Vancouver"
)

// Client's zone: a valid explicit zone id wins; otherwise the phone's area code
// (leading country code 1 dropped) is looked up, falling back to Halifax.
fun clientZone(timezone: String?, phone: String?): ZoneId {
    // A null or whitespace-only timezone becomes empty, so the phone lookup decides.
    val explicit = timezone.orEmpty().trim()
    if (explicit.isNotEmpty()) {
        // ZoneId.of throws on an unknown id such as "Mars/Base". runCatching turns that into null,
        // so a bad stored id falls through to the phone lookup instead of failing.
        runCatching { ZoneId.of(explicit) }.getOrNull()?.let { return it }
    }
    var d = phone.orEmpty().filter { it.isDigit() }
    // Only an 11-digit number that starts with 1 loses its first digit: "+1 604 555 0199" gives
    // "16045550199", which becomes "6045550199". Any other length is left as it is.
    if (d.length == 11 && d.startsWith("1")) {
        d = d.substring(1)
    }
    // Numbers shorter than 10 digits, such as a 7-digit local number, are not looked up, and
    // neither are area codes missing from AREA_TZ. Both yield null. For example, "6045550199"
    // takes "604" and maps to America/Vancouver.
    val iana = if (d.length >= 10) AREA_TZ[d.substring(0, 3)] else null
    // A null lookup, or a map value that ZoneId rejects, ends at Halifax.
    return runCatching { ZoneId.of(iana ?: "America/Halifax") }
        .getOrElse { ZoneId.of("America/Halifax") }
}

/** Classifies a lead-capture source page into a recognizable network chip. */
fun leadSource(page: String?): LeadSource {
    // Lowercasing with Locale.ROOT keeps matching the same whatever the device language is.
    val p = (page ?: "").lowercase(Locale.ROOT)
    // The branches are order-sensitive. Exact page ids come first, then "instagram" is tested
    // before "facebook", so a page containing both words is labelled Instagram.
    return when {
        p == "facebook-leadform" -> LeadSource("Facebook lead form", LeadNetwork.FACEBOOK)
        p == "facebook-messenger" -> LeadSource("Messenger", LeadNetwork.FACEBOOK)
        p == "instagram-dm" -> LeadSource("Instagram DM", LeadNetwork.INSTAGRAM)
        p.contains("instagram") -> LeadSource("Instagram", LeadNetwork.INSTAGRAM)
        p.contains("facebook") -> LeadSource("Facebook", LeadNetwork.FACEBOOK)
        // page cannot be null here, because a non-blank p came from a non-null page. The label
        // keeps the page's original casing. A whitespace-only page is blank and falls to the else
        // branch.
        p.isNotBlank() -> LeadSource(page!!, LeadNetwork.WEB)
        else -> LeadSource("Web lead", LeadNetwork.WEB)
    }
}

/** Call duration as "m:ss"; negative values count as zero. */
fun formatCallDuration(seconds: Int): String {
    // A value of -5 is clamped to 0, giving "0:00".
    val s = seconds.coerceAtLeast(0)
    // Minutes are not capped at 59: 125 gives "2:05", and 3725 gives "62:05".
    return String.format("%d:%02d", s / 60, s % 60)
}

// CSV export of call records; every text field is quoted with inner quotes doubled.
fun callsCsv(calls: List<CallRecord>): String {
    // Wraps a value in quotes and doubles any inner quote, so a"b becomes "a""b" and null becomes
    // an empty quoted field. This keeps commas and newlines inside one field.
    val esc: (String?) -> String = { s -> "\"" + (s ?: "").replace("\"", "\"\"") + "\"" }
    // The ten header names must stay in the same order as the values joined in the loop below.
    val sb = StringBuilder("started_at,duration_s,outcome,caller_number,summary,caller_name,started_local,handled,booked_for,service_interest\n")
    for (record in calls) {
        // The duration and the yes/no handled flag are written unquoted, because neither can
        // contain a comma or a quote.
        sb.append(
            listOf(
                esc(record.startedIso),
                record.durationSeconds.toString(),
                esc(record.outcome),
                esc(record.callerNumber),
                esc(record.summary),
                esc(record.callerName),
                esc(record.timestamp),
                if (record.isHandled) "yes" else "no",
                esc(record.bookedTime),
                esc(record.serviceInterest)
            ).joinToString(",")
        ).append("\n")
    }
    // Every row, including the header, ends in "\n". An empty list returns only the header line.
    return sb.toString()
}

/**
 * Returns the wording used when the billing period is or is not known.
 */
fun periodWord(billingPeriodKnown: Boolean): String =
    if (billingPeriodKnown) "this billing period" else "this month"

/**
 * With conversations=1 and whatsapp=0 this gives "1 conversation active this month". With 5,
 * widget=3 and whatsapp=2 it gives "5 conversations active this billing period — 3 on your
 * website, 2 on WhatsApp". The widget count appears only when whatsapp is above zero.
 */
fun chatUsageSentence(u: ChatUsage, period: String): String =
    "${u.conversations} conversation${if (u.conversations == 1) "" else "s"} active $period" +
        (if (u.whatsapp > 0) " — ${u.widget} on your website, ${u.whatsapp} on WhatsApp" else "")
