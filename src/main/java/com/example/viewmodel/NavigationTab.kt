/*
 * Bottom-bar tabs, chosen by tabsFor and split by barLayout.
 */
package com.example.viewmodel

enum class NavigationTab {
    HOME,
    CALLS,
    LEADS,
    COURTNEY,
    CHATBOT,
    SETUP,
}
