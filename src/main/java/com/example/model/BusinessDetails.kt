/*
 * Immutable business profile with defaults; phone, website and address start empty.
 */
package com.example.model

/**
 * Hours are a day range plus time strings; two flags mark varied hours.
 */
data class BusinessDetails(
    val businessName: String = "Example Business Co",
    val businessType: String = "Lead Generation & Digital Agency",
    val ownPhone: String = "",
    val website: String = "",
    val address: String = "",
    val startDay: String = "Mon",
    val endDay: String = "Fri",
    val startTime: String = "8:00 AM",
    val endTime: String = "6:00 PM",
    val differentHoursOtherDays: Boolean = false,
    val differentHoursEachDay: Boolean = false
)
