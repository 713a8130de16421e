package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Content of the "Pay Now" button on the bill pay card
val payNowButtonContent: @Composable RowScope.() -> Unit = {
    NexBillPayBaseText("Pay Now", true, FontWeight.ExtraBold)
}
