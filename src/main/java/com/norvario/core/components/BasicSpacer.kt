package com.norvario.core.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Empty space of the given size in dp, across and down.
 */
@Composable
fun BasicSpacer(size: Int = 10) {
    Spacer(Modifier.size(size.dp))
}
