/*
 * Groups call compliance options: the spoken recording notice, live transfer and webhook
 * integration.
 */
package com.example.model

/**
 * Defaults enable recording and live transfer, but leave Zapier off.
 */
data class ComplianceSettings(
    val recordAndTranscribe: Boolean = true,
    val pipedaStatement: String = "Just so you know, this call may be recorded for quality and training — let me know if you'd rather it wasn't",
    val liveTransferEnabled: Boolean = true,
    val transferPhoneNumber: String = "",
    val zapierEnabled: Boolean = false,
    val webhookUrl: String = ""
)
