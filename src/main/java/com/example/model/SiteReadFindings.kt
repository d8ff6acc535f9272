package com.example.model

/**
 * What was found when reading a site.
 */
data class SiteReadFindings(
    val url: String = "",
    val details: String = "",
    val knowledge: List<String> = emptyList(),
    val hours: String = "",
    val phone: String = "",
    val phoneFilledField: Boolean = false,
)
