/*
 * Bundles a feature with everything needed to draw its icon and open it on tap. The three colors
 * and the drawable are cached nowhere: each read goes to the color manager or the resource runner
 * again, keyed by the same feature.
 */
package com.norvario.core.components

import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color

import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject

class FeatureIconUIHolder(
    val feature: FeatureObject,
    private val colorManager: FeatureIconsColorManager,
    val iconType: FeatureIconType,
    val iconSize: Int,
    private val resourceRunner: ManifestResourceRunner,
    val openFeature: () -> Unit
) {
    val textColor: Color get() {
        return colorManager.getTextColor(feature)
    }

    val iconColor: Color get() {
        return colorManager.getIconColor(feature)
    }

    val circleColor: Color get() {
        return colorManager.getCircleColor(feature)
    }

    val icon: Drawable get() {
        return resourceRunner.getMenuIcon(feature.image)
    }
}
