package com.norvario.core.models

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.Serializable

/**
 * The app's manifest: its features by ID, its colours and what its menu shows.
 */
data class MainManifestFeed(
    val features: Map<String, FeatureObject>,
    val primaryHex: String,
    val navBarTextColor: String? = null,
    val title: String? = null,
    val languages: List<String>? = null,
    val featureTitlesOverride: TitlesOverride? = null,
    val analyticsOverride: AnalyticsOverride? = null,
    val favoritesUseTabbar: Boolean? = null,
    val defaultLat: String? = null,
    val defaultLong: String? = null,
    val defaultCity: String? = null,
    val launchPopups: List<LaunchPopup>? = null
) : Serializable {
    /** Whether the menu has been built from this manifest; not kept in the cache. */
    @Transient
    var built: Boolean = false
}

/**
 * A popup shown as the app opens. ManifestFragment reads its options, description, showOnce, type,
 * actionText and title.
 */
data class LaunchPopup(
    val options: List<String>? = null,
    val description: String = "",
    val showOnce: Boolean = false,
    val imageURL: String? = null,
    val backgroundHex: String? = null,
    val type: String? = null,
    val textHex: String? = null,
    val actionText: String = "",
    val actionHex: String? = null,
    val startDate: Long? = null,
    val endDate: Long? = null,
    val title: String = ""
) : Serializable

/** Titles that replace the default ones, with their translations by language code. */
data class TitlesOverride(
    var weather: String? = null,
    val translation: Map<String, TitlesOverride>? = null
) : Serializable

data class AnalyticsOverride(val weather: String? = null) : Serializable

data class ManifestResults(val manifest: MainManifestFeed, val manifestKey: String? = null)

data class ManifestFeed(val results: ManifestResults)

fun getManifestFeed(json: String): ManifestFeed =
    Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ManifestFeed::class.java).fromJson(json)!!
