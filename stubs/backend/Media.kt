// Stand-in backend's media and onboarding: a generated WAV for voice previews, and the website reader (pages on this machine only).
package com.example.stubs.backend

import com.example.stubs.backend.Backend.Failure
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/** A 16 kHz mono tone, pitched by the voice, lasting as long as the text takes at [speed]. */
internal fun voicePreview(voiceId: String, speed: Double, text: String): ByteArray {
    val rate = 16000
    val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
    val seconds = (words * 0.4 / speed.coerceIn(0.5, 2.0)).coerceIn(0.5, 8.0)
    val hertz = 160.0 + abs(voiceId.hashCode() % 160)
    val samples = (seconds * rate).toInt()
    val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) {
        val fade = min(1.0, min(i, samples - i) / 800.0)
        wav.putShort((sin(2 * PI * hertz * i / rate) * 8000 * fade).toInt().toShort())
    }
    return wav.array()
}

/**
 * Onboarding's read-site: fetches the page (on this machine only) and answers its findings:
 * business_name (the title), phone, hours, details (meta description or first long line), knowledge.
 */
internal fun readSite(body: JSONObject): JSONObject {
    if (body.optString("op") != "read-site") throw Failure(400, "Unknown operation")
    val url = runCatching { URL(body.optString("url").trim()) }.getOrElse { throw Failure(400, "That doesn't look like a web address") }
    if (url.protocol !in setOf("http", "https") || url.host !in setOf("127.0.0.1", "localhost")) {
        throw Failure(400, "Only pages on this machine can be read here")
    }
    val html = runCatching {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        try {
            if (connection.responseCode !in 200..299) null else connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }.getOrNull() ?: throw Failure(502, "Couldn't open that page")
    fun clean(text: String) = text.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace(Regex("\\s+"), " ").trim()
    val title = clean(Regex("(?is)<title[^>]*>(.*?)</title>").find(html)?.groupValues?.get(1).orEmpty())
    val description = Regex("(?is)<meta[^>]+name=[\"']description[\"'][^>]+content=[\"']([^\"']*)").find(html)?.groupValues?.get(1)?.let(::clean)
    val lines = html.replace(Regex("(?is)<head.*?</head>|<script.*?</script>|<style.*?</style>"), " ")
        .replace(Regex("(?i)</?(p|div|li|h[1-6]|br|tr|td|section|header|footer|ul|ol|table|article|main|nav|address)\\b[^>]*>"), "\n")
        .replace(Regex("<[^>]+>"), "").split('\n').map(::clean).filter { it.isNotEmpty() }
    val phone = Regex("\\+?1?[ .-]?\\(?\\d{3}\\)?[ .-]?\\d{3}[ .-]\\d{4}").find(lines.joinToString("\n"))?.value?.trim().orEmpty()
    val hours = lines.firstOrNull {
        it.any(Char::isDigit) && (Regex("(?i)\\b(mon|tue|wed|thu|fri|sat|sun)").containsMatchIn(it) || it.contains("hours", true))
    }.orEmpty()
    val knowledge = lines.filter { it.length >= 25 && it != title && it != hours }.distinct().take(8)
    return JSONObject().put("url", url.toString()).put("business_name", title).put("phone", phone).put("hours", hours)
        .put("details", description ?: knowledge.firstOrNull().orEmpty()).put("knowledge", JSONArray(knowledge))
}
