/*
 * One transcript entry, flagged by whether the agent spoke it and whether it is final.
 */
package com.example.model

data class SimCallLine(
    val id: String,
    val text: String,
    val isAgent: Boolean,
    val isFinal: Boolean,
)
