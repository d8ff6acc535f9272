package com.example.viewmodel

import com.example.model.PlanFeatures

const val WEB_DASHBOARD_URL = "https://dashboard.example/app"

/**
 * Bottom-bar tabs available for the given plan features.
 */
fun tabsFor(features: PlanFeatures): List<NavigationTab> =
    if (features.chatOnly) listOf(
        NavigationTab.HOME,
        NavigationTab.LEADS,
        NavigationTab.CHATBOT,
        NavigationTab.SETUP,
    )
    else if (features.voice && features.chat) listOf(
        // Voice + chat plans get every tab.
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.LEADS,
        NavigationTab.COURTNEY,
        NavigationTab.CHATBOT,
        NavigationTab.SETUP,
    )
    else listOf(
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.LEADS,
        // Other plans have no chatbot tab.
        NavigationTab.COURTNEY,
        NavigationTab.SETUP,
    )

/**
 * Splits the tab list into primary bottom-bar tabs and an "overflow"
 * list once there are more than five tabs; the command-desk four
 * (HOME, CALLS, COURTNEY, SETUP) stay in the primary row.
 */
fun barLayout(tabs: List<NavigationTab>): Pair<List<NavigationTab>, List<NavigationTab>> {
    // Five tabs or fewer all fit in the primary row. Only the six-tab voice+chat list reaches the
    // split.
    if (tabs.size <= 5) return tabs to emptyList()
    val primaryKeep = setOf(
        NavigationTab.HOME,
        NavigationTab.CALLS,
        NavigationTab.COURTNEY,
        NavigationTab.SETUP,
    )
    // The filters keep the input order. For example, six tabs give primary HOME, CALLS, COURTNEY,
    // SETUP and overflow LEADS, CHATBOT.
    val primary = tabs.filter { it in primaryKeep }
    val overflow = tabs.filter { it !in primaryKeep }
    return primary to overflow
}
