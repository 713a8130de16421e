package com.norvario.core.features.favorites

import androidx.compose.runtime.MutableState
import com.norvario.core.models.FeatureObject

/**
 * A feature offered on the favorites screen, with whether it is one of the favorites.
 */
class FavoriteFeature(val isFavorited: MutableState<Boolean>, val feature: FeatureObject) {
    /** The title that the list shows and filters on. */
    val title: String
        get() = feature.title ?: ""
}
