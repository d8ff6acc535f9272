/*
 * The three networks that a LeadSource can point to.
 */
package com.example.model

enum class LeadNetwork { FACEBOOK, INSTAGRAM, WEB }
