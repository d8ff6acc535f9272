/*
 * The lifecycle phases of a call, of which SimCallState starts in CONNECTING by default.
 */
package com.example.model

enum class SimCallPhase { CONNECTING, CONNECTED, ENDED, FAILED }
