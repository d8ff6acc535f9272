/*
 * Fixed answers for feature checks and a website lookup, with no state and no side effects.
 */
package com.example.ui.dialogs

// Feature switches BusinessRecordDetailsDialog.kt reads. No feature is switched on.
object AppServiceConfig {
    fun canBuy(): Boolean = false
    fun isSiteReaderEnabled(): Boolean = false
}

object SiteReaderConfig {
    val isEnabled: Boolean = false
}

object WebsiteUpdateManifest {
    /**
     * Always returns null, whatever the id, so no business has a website profile.
     */
    fun getProfile(businessId: String): Profile? = null

    data class Profile(val websiteUrl: String = "")
}
