package com.example.ui.dialogs

import com.example.model.BusinessDetails
import com.example.model.SiteReadFindings

// The item ids and the readings of the business and site-read records that
// BusinessDetailsItemNamesDialog.kt uses. No job uses them.
enum class InventoryId { COFFEE, TEA_BAGS, SHAKER_BOTTLE, HAIR_TIE }

data class InventoryItem(val displayName: String = "")

val BusinessDetails.name: String get() = businessName
val BusinessDetails.type: String get() = businessType
val BusinessDetails.phone: String get() = ownPhone
val BusinessDetails.websiteUrl: String get() = website
val BusinessDetails.hoursLine: String get() = ""

fun BusinessDetails.forItem(id: InventoryId): InventoryItem? = null

val SiteReadFindings.bizHours: String get() = hours
val SiteReadFindings.productList: String get() = ""
val SiteReadFindings.sceneCards: String get() = ""

fun sceneCardsCount(productList: String): Int = 0
