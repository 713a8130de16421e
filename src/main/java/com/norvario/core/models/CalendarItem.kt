package com.norvario.core.models

import java.io.Serializable

/**
 * An event to add to the calendar; the times are in milliseconds.
 */
data class CalendarItem(
    val title: String?,
    val address: String?,
    val description: String?,
    val startTime: Long,
    val endTime: Long
) : Serializable
