/*
 * Holds three Compose text slots for a dialog's action row. Download and View use fixed English
 * text, while Cancel reads R.string.cancel and uses a different color; all three share normal
 * weight at 17sp.
 */
package com.norvario.core.features.file_gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norvario.core.R

object ImageDownloadViewDialogLabels {
    /**
     * Each label is a RowScope lambda, so it can only be placed where a RowScope receiver is
     * supplied, such as a button's content slot.
     */
    internal val downloadLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Download",
            color = Color(0xFF0A84FF),
            fontWeight = FontWeight.Normal,
            fontSize = 17.sp
        )
    }

    internal val viewLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "View",
            color = Color(0xFF0A84FF),
            fontWeight = FontWeight.Normal,
            fontSize = 17.sp
        )
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.cancel),
            color = Color(0xFF8F191C),
            fontWeight = FontWeight.Normal,
            fontSize = 17.sp
        )
    }
}
