package com.norvario.core.models

import java.io.Serializable

/**
 * A calendar event; the raw dates are in seconds.
 */
data class OCVCalendarItem(
    val title: String? = null,
    val address: String? = null,
    val description: String? = null,
    val startDateRaw: Long? = null,
    val endDateRaw: Long? = null
) : Serializable
