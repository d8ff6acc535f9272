/*
 * Plain value holders for a business record; every parameter has a default, so BusinessDetails()
 * gives a blank record.
 */
package com.example.ui.dialogs

// The business record, listing and style that BusinessRecordDetailsDialog.kt reads and saves. No
// job uses them.
class BusinessDetails(
    val name: String = "",
    val phone: String = "",
    val services: String = "",
    val products: List<PropertyListing> = emptyList(),
    val businessType: String = "",
    val phoneNumber: String = "",
    bookingUrl: String? = null,
    val website: String? = null,
    val styles: List<BusinessStyle>? = null
) {
    /**
     * A null booking URL becomes an empty string, so readers of this property never get null.
     */
    val bookingUrl: String = bookingUrl.orEmpty()
}

data class PropertyListing(val businessId: String = "")

data class BusinessStyle(val name: String, val priceUsd: Int, val durationMin: Int)
