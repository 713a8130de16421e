/*
 * Draws a single-line search field inside a light-gray column and writes every keystroke straight
 * into the caller's MutableState, so the caller can filter on that state. The row around the field
 * takes its background from the activity's navBarColor. The clear icon and the keyboard's search
 * action share the focus manager read at the top, and both end by dropping focus from the field.
 */
package com.norvario.core.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.norvario.core.manifest.ManifestActivity

@Composable
fun ComposeSearchBar(mAct: ManifestActivity, searchText: MutableState<String>) {
    // This manager is read once per composition and captured by both click handlers. The search
    // action only clears focus, so the typed query is kept and the field just loses focus.
    val manager = LocalFocusManager.current

    Column(
        modifier = Modifier
            .background(Color.LightGray),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(mAct.navBarColor))
                .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The field is fully controlled: it shows searchText.value and changes only when
            // onValueChange stores the new text. If the caller resets the state, the field shows
            // the reset value as well.
            TextField(value = searchText.value, onValueChange = {newText ->
                    searchText.value = newText
                }, modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape = RoundedCornerShape(10.dp))
                    .background(Color(android.graphics.Color.parseColor("#FFFFFF"))),
                    label = { Text(text = "Search") },
                    trailingIcon = {
                        if (searchText.value.isNotEmpty()) {
                            // The icon is composed only while the query is non-empty. Setting the
                            // text to "" on click triggers a recomposition, and that recomposition
                            // removes the icon itself.
                            Icon(imageVector = Icons.Default.Clear,
                                contentDescription = "Clear",
                                modifier = Modifier.clickable(
                                    onClick = {
                                        // Reset the query and dismiss the keyboard
                                        searchText.value = ""
                                        manager.clearFocus()
                                    }
                                )
                            )
                        }
                    },
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = { manager.clearFocus() }
                ),
                singleLine = true,
                maxLines = 1
            )
        }
    }
}
