package com.example.model

// One transient status line; `stamp` is the creation time in milliseconds.
data class AppNotice(
    val message: String,
    val kind: NoticeKind = NoticeKind.INFO,
    val stamp: Long = System.currentTimeMillis()
)
