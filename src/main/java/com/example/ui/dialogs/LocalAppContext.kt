package com.example.ui.dialogs

import androidx.compose.runtime.staticCompositionLocalOf
import com.example.ui.theme.CustomAppColors
import com.example.ui.theme.LightCustomColors

// The app context BusinessRecordDetailsDialog.kt reads. Nothing is stored: every read is empty.
class AppContext {
    val bizVault = BizVault()
    val industries = Industries()
    val currentIndustry: String = ""
    val appColors: CustomAppColors = LightCustomColors

    class BizVault {
        fun getDetails(businessId: String): VaultRecord = VaultRecord()
        fun listBusinesses(): List<Pair<String, BusinessDetails>> = emptyList()
        fun hasWebsiteFallback(businessId: String): Boolean = false
        fun listListings(businessId: String): List<PropertyListing> = emptyList()
    }

    class VaultRecord {
        fun checked(modules: Set<String>): BusinessDetails? = null
    }

    class Industries {
        fun getDisplayNameForScope(scope: String, key: String): String = key
        fun getDefaultOptionKey(scope: String, industry: String): String = ""
        fun getStringForKey(key: String, fallback: String = key): String = fallback
    }
}

val LocalAppContext = staticCompositionLocalOf { AppContext() }
