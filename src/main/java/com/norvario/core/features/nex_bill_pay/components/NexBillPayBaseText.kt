package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text color is only white or black, chosen by isWhite; size defaults to 18 sp and weight to
 * normal. boldBase makes it white and bold, for text on a dark panel.
 */
@Composable
fun NexBillPayBaseText(
    text: String,
    isWhite: Boolean = false,
    fontWeight: FontWeight = FontWeight.Normal,
    boldBase: Boolean = false,
    fontSize: TextUnit = 18.sp
) {
    Text(
        text = text,
        color = if (isWhite || boldBase) Color.White else Color.Black,
        fontSize = fontSize,
        fontWeight = if (boldBase) FontWeight.Bold else fontWeight,
    )
}
