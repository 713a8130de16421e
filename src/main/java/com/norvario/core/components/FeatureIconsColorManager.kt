package com.norvario.core.components

import androidx.compose.ui.graphics.Color
import com.norvario.core.models.FeatureObject

/**
 * A feature's colours in the menu: its own hex colours where it has them, else the app colour.
 */
class FeatureIconsColorManager(private val appColor: Int) {
    fun getTextColor(feature: FeatureObject): Color = parse(feature.textHex) ?: Color.Black

    fun getIconColor(feature: FeatureObject): Color = parse(feature.iconHex) ?: Color.White

    fun getCircleColor(feature: FeatureObject): Color = parse(feature.backgroundHex) ?: Color(appColor)

    private fun parse(hex: String?): Color? = hex?.let { Color(android.graphics.Color.parseColor(it)) }
}
