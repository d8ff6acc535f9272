/*
 * Immutable FAQ entry; category defaults to "General" and isSample defaults to false.
 */
package com.example.model

data class FaqItem(
    val id: String,
    val question: String,
    val answer: String,
    val category: String = "General",
    val isSample: Boolean = false
)
