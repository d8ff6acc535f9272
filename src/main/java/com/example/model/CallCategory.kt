/*
 * Five fixed call categories; ALL is the first constant.
 */
package com.example.model

enum class CallCategory {
    ALL,
    BOOKED,
    LEADS,
    MESSAGES,
    SPAM
}
