/*
 * Shows one note as a clickable, elevated white card with its title, a preview of its text and
 * when it was last edited. Tapping anywhere on the card calls onClick.
 */
package com.norvario.core.features.notes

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.components.BasicSpacer

@Composable
fun NoteCardCompose(title: String, description: String, lastEdited: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        backgroundColor = Color.White,
        elevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty title is skipped together with its spacer, so no blank line is left; a long
            // title is cut to one line.
            if (title.isNotEmpty()) {
                Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                BasicSpacer(2)
            }
            // The description preview is capped at five lines and likewise drops out entirely,
            // spacer included, when it is empty.
            if (description.isNotEmpty()) {
                Text(
                    text = description,
                    fontSize = 12.sp,
                    maxLines = 5
                )
                BasicSpacer(2)
            }
            // The last-edited line is always shown, even when the title and description are both
            // empty.
            Text(
                text = "Last Edited: $lastEdited",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
