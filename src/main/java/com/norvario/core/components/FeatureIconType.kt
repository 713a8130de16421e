/*
 * Names the three styles a feature icon can be drawn in.
 */
package com.norvario.core.components

enum class FeatureIconType {
    ICON,
    CIRCLE,
    FILLED_CIRCLE
}
