/*
 * Draws a full-width tappable button: a column with a caller-chosen background wraps a rounded,
 * elevated card in the activity's app color that shows centered text and runs onClick when tapped.
 */
package com.norvario.core.features.qr_code_dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.manifest.ManifestActivity

/**
 * The background defaults to transparent, so the outer column only shows a color when the caller
 * passes one.
 */
@Composable
fun ComposeButton(mAct: ManifestActivity, text: String, background: Color = Color(android.graphics.Color.TRANSPARENT), onClick: () -> Unit) {
    // The card's 6dp padding comes before clickable, so that margin shows this column's background
    // and does not respond to taps.
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Expanded Button
        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(6.dp)
            .clickable { onClick.invoke() },
            shape = RoundedCornerShape(14.dp),
            backgroundColor = Color(mAct.appColor),
            elevation = 4.dp) {
            // parseColor throws IllegalArgumentException unless contrastColorHex is a string such
            // as "#RRGGBB" or "#AARRGGBB".
            Text(text = text,
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth(),
                color = Color(android.graphics.Color.parseColor(mAct.contrastColorHex)),
                fontSize = 14.sp,
                textAlign = TextAlign.Center)
        }
    }
}
