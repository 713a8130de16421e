package com.norvario.core.utility

import java.text.NumberFormat
import java.util.Locale

object CurrencyFormatter {
    /** The amount in US dollars, e.g. "$1,234.50": the bill-pay backends answer in dollars. */
    @JvmStatic
    fun getCurrency(amount: Double): String = NumberFormat.getCurrencyInstance(Locale.US).format(amount)
}
