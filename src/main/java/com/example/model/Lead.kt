/*
 * Immutable lead record where every field but id has a default, so a lead can be built from an id
 * alone.
 */
package com.example.model

data class Lead(
    val id: String,
    val name: String = "Lead",
    val page: String = "",
    val status: String = "new",
    val phone: String = "",
    val email: String = "",
    val contact: String = "",
    val message: String = "",
    val crmNotes: String = "",
    val submittedAt: String = ""
)
