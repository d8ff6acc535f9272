/*
 * Posts a fixed test_ping JSON body to a webhook and returns its HTTP status. Connection errors
 * and timeouts of 10 seconds to connect or 15 seconds to read become a failed Result.
 */
package com.example.viewmodel

import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a `test_ping` event to the webhook URL and returns the HTTP
 * status code.
 */
internal suspend fun AppViewModel.postTestWebhook(url: String): Result<Int> {
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.use { os ->
                    os.write("{\"event\":\"test_ping\"}".toByteArray(Charsets.UTF_8))
                }
                // Non-2xx codes are still returned as success, and the caller judges the code.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
}
