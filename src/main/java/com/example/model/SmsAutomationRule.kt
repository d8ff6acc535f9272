/*
 * Immutable record of one SMS rule, holding its template and an enabled flag.
 */
package com.example.model

data class SmsAutomationRule(
    val id: String,
    val title: String,
    val triggerDescription: String,
    val template: String,
    val isEnabled: Boolean
)
