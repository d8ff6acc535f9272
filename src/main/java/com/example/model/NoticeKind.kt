/*
 * The three notice kinds: success, error or informational.
 */
package com.example.model

enum class NoticeKind { SUCCESS, ERROR, INFO }
