/*
 * Meeting formats, each carrying its human-readable display text in label.
 */
package com.example.model

enum class MeetingType(val label: String) {
    PHONE_CALL("Phone Call"),
    GOOGLE_MEET("Google Meet Video"),
    ZOOM("Zoom Meeting"),
    IN_PERSON("In-Office Consultation")
}
