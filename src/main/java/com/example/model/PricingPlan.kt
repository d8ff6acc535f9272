package com.example.model

/**
 * A subscription plan.
 */
data class PricingPlan(
    val id: String,
    val name: String,
    val priceMonthly: Double,
    val includedCalls: Int,
    val overageRatePerMin: Double = 0.18,
    val languagesCount: Int,
    val description: String,
    val isCurrent: Boolean = false,
) {
    /** The monthly price rendered with two decimals, e.g. "79.00". */
    val priceLabel: String
        get() = "%.2f".format(priceMonthly)
}
