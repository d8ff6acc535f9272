/*
 * Pairs a source's display label with its LeadNetwork.
 */
package com.example.model

data class LeadSource(
    val label: String,
    val network: LeadNetwork
)
