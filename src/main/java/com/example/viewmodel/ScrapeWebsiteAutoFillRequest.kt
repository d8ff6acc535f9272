/*
 * POSTs a read-site request for the target URL to the onboard endpoint under SupabaseApi.BASE_URL
 * and returns the parsed JSON reply. The target goes into both the url and website fields. Any
 * thrown error, including connection and timeout errors, ends as Result.failure.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

    fun scrapeWebsiteAutoFillRequest(target: String): Result<JSONObject> {
        return try {
            val connection = URL("${SupabaseApi.BASE_URL}/api/onboard").openConnection() as HttpURLConnection
            // The connection is always released, also when the request fails.
            try {
                connection.apply {
                    requestMethod = "POST"
                    // Waits up to 15 s to connect and 60 s for the reply; a timeout throws and
                    // becomes a failure.
                    connectTimeout = 15000
                    readTimeout = 60000
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                connection.outputStream.use { output ->
                    output.write(
                        JSONObject().put("op", "read-site").put("url", target).put("website", target)
                            .toString().toByteArray(Charsets.UTF_8)
                    )
                }

                val status = connection.responseCode
                // A missing stream yields an empty body, which then fails JSON parsing.
                val data = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }?.bufferedReader()?.use { it.readText() } ?: ""
                val json = runCatching { JSONObject(data) }.getOrNull()
                val failure = json?.optString("error")?.takeIf { it.isNotBlank() }
                // A non-2xx status or an unparsable body fails, with the server's error text if
                // present, else the fixed retry message.
                if (status !in 200..299 || json == null) {
                    throw Exception(failure ?: "That took too long — try once more in a minute")
                }
                Result.success(json)
            } finally {
                connection.disconnect()
            }
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }
