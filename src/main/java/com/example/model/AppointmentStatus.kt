/*
 * Lists the four states an appointment can take, each with a display label.
 */
package com.example.model

enum class AppointmentStatus(val label: String) {
    CONFIRMED("Confirmed"),
    COMPLETED("Completed"),
    RESCHEDULED("Rescheduled"),
    CANCELLED("Cancelled")
}
