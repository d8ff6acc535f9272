package com.example.model

// Conversation counts, in total and per channel, counted from "since".
data class ChatUsage(
    val conversations: Int,
    val widget: Int,
    val whatsapp: Int,
    val since: String,
    val tz: String
)
