package com.norvario.core.models

import java.io.Serializable
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * A calendar event; the raw dates are in seconds.
 */
data class OCVCalendarItem(
    val title: String? = null,
    val address: String? = null,
    val description: String? = null,
    val startDateRaw: Long? = null,
    val endDateRaw: Long? = null,
    val subtitle: String? = null,
    val images: List<OCVImage> = emptyList(),
    val details: List<DetailItem> = emptyList()
) : Serializable {
    /** The raw dates in the device's time zone. */
    val startDateProcessed: ZonedDateTime?
        get() = startDateRaw?.let { Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()) }
    val endDateProcessed: ZonedDateTime?
        get() = endDateRaw?.let { Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()) }
}
