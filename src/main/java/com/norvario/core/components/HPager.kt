/*
 * Draws one tab per title, each taking an equal share of the row's width through weight(1f), and
 * colours the tab whose index equals pagerState.value; an index outside the list highlights none.
 */
package com.norvario.core.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A row of tabs, one per page title; a tap selects that page's index in pagerState.
 */
@Composable
fun HPager(pagerState: MutableState<Int>, pages: List<String>) {
    Row(Modifier.fillMaxWidth()) {
        // A tap writes the tab's index to pagerState, which recomposes this row and any other
        // reader of that state.
        pages.forEachIndexed { index, page ->
            val selected = pagerState.value == index
            // Background comes before padding so the colour fills the padded area, and clickable
            // comes before padding so the whole tab responds.
            Text(
                text = page,
                modifier = Modifier
                    .weight(1f)
                    .background(if (selected) MaterialTheme.colors.primary else Color.LightGray)
                    .clickable { pagerState.value = index }
                    .padding(10.dp),
                color = if (selected) Color.White else Color.Black,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}
