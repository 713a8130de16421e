/*
 * Supplies button content as an object: when a row invokes it, it draws the stored letter as
 * small, centered text.
 */
package com.norvario.core.features.word_game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class SpecialOutlinedButtonContent(val letter: String) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(letter, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
