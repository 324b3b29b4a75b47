package com.evretix.easycamscanner.feedback.report

import app.util.DateFormatter

/**
 * Data class to hold feedback details.
 */
data class Feedback @JvmOverloads constructor(
    val emailId: String? = "",
    val feedbackText: String? = "",
    val device: String? = "",
    val androidVersion: String? = "",
    val date: String = DateFormatter.formatDateTime(System.currentTimeMillis()),
    val appVersion: String = "1.1.0"
)
