/*
 * Immutable row of call and lead counts for one hour label.
 */
package com.example.model

data class HourlyTrafficData(val hourLabel: String, val callCount: Int, val leadCount: Int)
