/*
 * Sends one call's details as a JSON lead event to a webhook by HTTP POST and returns the status
 * code. Any exception is caught into the Result.
 */
package com.example.viewmodel

import com.example.model.CallRecord

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Posts a caller's lead as JSON to the customer's CRM webhook and
 *  returns the HTTP status code. */
internal suspend fun AppViewModel.postLeadToCrm(url: String, record: CallRecord): Result<Int> {
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // category is sent by enum name, and the call's timestamp goes under when.
                val body = JSONObject()
                    .put("event", "lead")
                    .put("name", record.callerName)
                    .put("phone", record.phoneNumber)
                    .put("summary", record.summary)
                    .put("category", record.category.name)
                    .put("when", record.timestamp)
                    .toString()
                conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the reply; every status,
                // errors included, is a success Result here.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
}
