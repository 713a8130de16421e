package com.norvario.core.features.nex_bill_pay

/**
 * A utility account as the bill-pay backend answers it. Amounts are in the currency's units and
 * dates are ISO dates such as "2026-12-20".
 */
data class NexBillPayAccount(
    val accountID: String,
    val name: String,
    val lastPayment: NexBillPayPayment? = null,
    val previousBalance: Double? = null,
    val currentBalance: Double,
    val totalBalance: Double,
    val dueDate: String,
    val payNowUrl: String? = null
)

data class NexBillPayPayment(val amount: Double, val date: String)
