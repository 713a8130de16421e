/*
 * Lays out a vertically scrolling grid of tappable feature tiles, each made of an image and a
 * centered title of up to two lines. FeatureIconsGrid wraps every FeatureObject in a
 * FeatureIconUIHolder carrying colors, icon style, size and a click callback, splits the holders
 * into rows of numColumns, and renders each row. All rows share one MutableState<Dp> owned by the
 * grid: a row raises it when its measured height is larger, and every row copies it into its own
 * fixed height. FeatureIcon picks a frame modifier by icon type, then draws either the remote
 * image or the holder's tinted local drawable.
 */
package com.norvario.core.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject

@Composable
fun FeatureIconsGrid(
    features: List<FeatureObject>,
    colorManager: FeatureIconsColorManager,
    resourceRunner: ManifestResourceRunner,
    numColumns: Int,
    iconType: FeatureIconType,
    iconSize: Int,
    runFeature: (FeatureObject) -> Unit
) {
    // Shared tallest row height; 0.dp means nothing has been measured yet, and the value only ever
    // grows.
    val currentHeight = remember {  mutableStateOf(0.dp) }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        val uiFeatures = features.map {
            FeatureIconUIHolder(
                feature = it,
                colorManager = colorManager,
                iconType = iconType,
                iconSize = iconSize,
                resourceRunner = resourceRunner,
                openFeature = {
                    runFeature(it)
                }
            )
        }
        // chunked requires numColumns above zero; for example 7 features with numColumns 3 give
        // rows of 3, 3 and 1, and the single tile's weight lets it take the whole last row.
        uiFeatures.chunked(numColumns).map {
            FeatureIconsRow(it, currentHeight)
        }
    }
}

@Composable
fun FeatureIconsRow(
    features: List<FeatureIconUIHolder>,
    maxRowHeight: MutableState<Dp>
) {
    val density = LocalDensity.current
    // While this stays 0.dp no height modifier is applied, so the row first lays out at its
    // natural height and can report it.
    val localCurrentHeight = remember { mutableStateOf(0.dp) }
    // Rows share the tallest measured height so they line up
    LaunchedEffect(maxRowHeight.value) {
        localCurrentHeight.value = maxRowHeight.value
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 0.dp)
            .then(if (localCurrentHeight.value == 0.dp) Modifier else Modifier.height(localCurrentHeight.value))
            .onGloballyPositioned { coordinates ->
                val height = with(density) { coordinates.size.height.toDp() }
                // Example: rows measuring 80dp and 96dp leave the shared value at 96dp, and the
                // effect above then fixes every row at 96dp; a row held at that height measures no
                // taller, so the value settles.
                if (height > maxRowHeight.value) {
                    maxRowHeight.value = height
                }
            },
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        features.forEach {
            FeatureIcon(it)
        }
    }
}

@Composable
fun RowScope.FeatureIcon(featureHolder: FeatureIconUIHolder) {
    // weight(1f) gives every tile in a row an equal share of the width.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(6.dp)
            .clickable {
                featureHolder.openFeature()
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val imageModifier = when (featureHolder.iconType) {
            FeatureIconType.ICON ->
                Modifier
                    .size(featureHolder.iconSize.dp)
            // The frame is 4dp wider than iconSize, and the 2dp padding on each side keeps the
            // image at iconSize inside it; the ring's radius is half the larger side, and its
            // 4-pixel stroke is centred on that radius.
            FeatureIconType.CIRCLE ->
                Modifier
                    .size((featureHolder.iconSize + 4).dp)
                    .drawBehind {
                        drawCircle(
                            color = featureHolder.circleColor,
                            radius = size.maxDimension / 2,
                            style = Stroke(width = 4f) // border thickness
                        )
                    }
                    .padding(2.dp)

            // Same geometry as CIRCLE, but the circle is drawn as a solid disc behind the image.
            FeatureIconType.FILLED_CIRCLE ->
                Modifier
                    .size((featureHolder.iconSize + 4).dp)
                    .drawBehind {
                        drawCircle(
                            color = featureHolder.circleColor,
                            radius = size.maxDimension / 2,
                        )
                    }
                    .padding(2.dp)
        }
        // A remote image takes priority; the local drawable and its tint are used only when
        // imageURL is null or empty.
        if (!featureHolder.feature.imageURL.isNullOrEmpty()) {
            AsyncImage(
                model = featureHolder.feature.imageURL,
                contentDescription = featureHolder.feature.title,
                modifier = imageModifier
            )
        } else {
            // The drawable becomes a bitmap again on each recomposition, and the tint paints its
            // pixels in iconColor.
            featureHolder.icon.let { drawable ->
                Image(
                    bitmap = drawable.toBitmap().asImageBitmap(),
                    contentDescription = featureHolder.feature.title,
                    modifier = imageModifier,
                    colorFilter = ColorFilter.tint(featureHolder.iconColor)
                )
            }
        }

        // title is asserted non-null here, so a feature with a null title throws a
        // NullPointerException when its tile is composed.
        Text(
            text = featureHolder.feature.title!!,
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = featureHolder.textColor,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
