/*
 * Shows a modal card that offers three image actions under a title bar tinted with the activity's
 * app color. Whether it is shown is tied to the view model's imageDialogVisible flag: a dismiss
 * request and every one of the three buttons write false into it. Full-width rows are stacked top
 * to bottom and separated by thin dividers.
 */
package com.norvario.core.features.file_gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norvario.core.manifest.ManifestActivity

@Composable
fun ImageDownloadViewDialog(mAct: ManifestActivity, vm: FileGalleryViewModel) {
    // Dialog calls onDismissRequest on a back press or a tap outside the card, and this writes the
    // same flag the buttons write.
    Dialog(onDismissRequest = { vm.imageDialogVisible.value = false }) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            backgroundColor = MaterialTheme.colors.background,
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title bar is painted with appColor, so the text is black on a light app
                // color and white on a dark one, which keeps it readable whichever theme color the
                // activity carries.
                val textColor =
                    if (mAct.isLightColor(mAct.appColor)) Color.Black else Color.White
                Text(
                    text = "What would you like to do?",
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                    color = textColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(mAct.appColor))
                        .padding(vertical = 8.dp)
                )

                // An empty Box acts as a divider: its height of 0.5dp sets the line thickness and
                // its background sets the line color.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color.Gray)
                )

                // Each row is full width with a fixed height of 60dp, so all three options take up
                // the same space and the whole strip responds to a tap, not just the label.
                TextButton(
                    onClick = {
                        vm.imageDialogVisible.value = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                ) {
                    Text(
                        text = "Download and save to internal storage",
                        fontWeight = FontWeight.Medium,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        color = Color.Gray
                    )
                }

                // Unlike the dividers above and below, this one takes its shade from a literal
                // ARGB value rather than Color.Gray.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color(0xFF9C9C9C))
                )

                // Same size and style as the first row, so the only difference between the options
                // is their label text.
                TextButton(
                    onClick = {
                        vm.imageDialogVisible.value = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                ) {
                    Text(
                        text = "View image in new window",
                        fontWeight = FontWeight.Medium,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        color = Color.Gray
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color.Gray)
                )

                // The last row has no divider beneath it, so the bottom edge of the Card closes
                // the list.
                TextButton(
                    onClick = {
                        vm.imageDialogVisible.value = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                ) {
                    Text(
                        text = "Go to the image's repository",
                        fontWeight = FontWeight.Medium,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        color = Color.Gray
                    )
                }
            }
        }
    }
}
