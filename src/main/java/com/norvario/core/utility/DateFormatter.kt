/*
 * Turns an ISO date string into month/day/year form; LocalDate.parse throws on any other shape.
 */
package com.norvario.core.utility

import java.time.LocalDate
import java.time.format.DateTimeFormatter

object DateFormatter {
    /** An ISO date such as "2026-12-20" as "12/20/2026". */
    @JvmStatic
    fun getSimpleNumericalDate(date: String): String =
        LocalDate.parse(date).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
}
