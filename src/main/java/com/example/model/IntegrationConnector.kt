/*
 * Immutable record of one integration connector, its connection flag and last sync status.
 */
package com.example.model

data class IntegrationConnector(
    val id: String,
    val name: String,
    val type: String,
    val isConnected: Boolean,
    val lastSyncStatus: String,
    val endpointUrl: String = ""
)
