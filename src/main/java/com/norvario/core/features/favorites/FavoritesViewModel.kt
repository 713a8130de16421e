/*
 * Keeps the list of manifest features that can be favorited, with a favorited flag for each. The
 * flags are backed by a "Favorites" ID list stored in TransactionCoordinator under the activity's
 * manifest key. On construction it filters the manifest features and builds FavoriteFeature
 * entries flagged from the stored list. It also registers a delegate with the activity, so later
 * changes to the stored list refresh the flags. toggleFavorite edits a local copy of the list,
 * allows at most three IDs and writes a copy back; onCleared unregisters the delegate.
 */
package com.norvario.core.features.favorites

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.Delegate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FavoritesViewModel(
    subtypes: List<String>?,
    val mAct: ManifestActivity
) : ViewModel() {

    // Feature types that can never be offered as favorites
    private val BANNED_FEATURES = mutableListOf(
        "6",
        "18",
        "19",
        "23",
        "29",
        "38",
        "41",
        "53",
        "60",
        "61",
        "68",
        "71"
    )



    /**
     * Assigned once in init; later changes happen by mutating each entry's isFavorited state, not
     * by emitting a new list.
     */
    private val _featureList = MutableStateFlow<List<FavoriteFeature>>(listOf())
    val featureList: StateFlow<List<FavoriteFeature>> = _featureList

    /**
     * Read once at construction and mutated by toggleFavorite; the delegate below reloads the
     * store but does not replace this list.
     */
    private val cachedFavorites = (TransactionCoordinator.getInstance().load(
        "Favorites",
        mAct.manifestKey
    ) as List<String>?)?.toMutableList() ?: mutableListOf()

    // Invoked through the activity's favorites listeners
    val delegate = Delegate {
        // Get the most recent value of cachedFavorites from the TransactionCoordinator
        val cachedFavorites = (TransactionCoordinator.getInstance().load(
            "Favorites",
            mAct.manifestKey
        ) as List<String>?) ?: listOf()

        // Only the flags change; no entries are added or removed here.
        _featureList.value.forEach {
            it.isFavorited.value = cachedFavorites.contains(it.feature.featureID)
        }
    }

    init {
        // A null subtypes list is treated the same as one without "noSubmenus".
        if (subtypes?.contains("noSubmenus") == true) {
            // This must run before the filter below, which reads BANNED_FEATURES.
            BANNED_FEATURES.apply {
                add("62")
                add("63")
            }
        }

        // Each feature's featureID is set from its map key, so IDs compared against the stored
        // favorites match the manifest keys.
        _featureList.value = mAct.manifest!!.features.map { (featureID, feature) ->
            feature.featureID = featureID
            feature
        }
            .filter { !BANNED_FEATURES.contains(it.type) && it.pinID == null && !it.notFavoritable }
            .map { FavoriteFeature(mutableStateOf(cachedFavorites.contains(it.featureID)), it) }

        // Registered here and removed in onCleared.
        mAct.addFavoritesListener(delegate)
    }

    fun toggleFavorite(feature: FavoriteFeature) {
        if (!feature.isFavorited.value) {
            // With three IDs already stored, a fourth tap only shows the toast, leaves the flag
            // false and writes the unchanged list back.
            if (cachedFavorites.size < 3) {
                feature.isFavorited.value = true
                cachedFavorites.add(feature.feature.featureID!!)
            } else {
                mAct.runOnUiThread {
                    mAct.displayToast("Maximum number of favorites reached (3)")
                }
            }
        } else {
            feature.isFavorited.value = false
            // Removing an ID that is not in the list leaves the list unchanged.
            cachedFavorites.remove(feature.feature.featureID)
        }
        // Runs on every call, including the refused case.
        TransactionCoordinator.getInstance().cache(
            "Favorites",
            mAct.manifestKey,
            cachedFavorites.toList() // pass a copy so the cache does not share this list
        )
    }

    override fun onCleared() {
        mAct.removeFavoritesListener(delegate)
        super.onCleared()
    }
}
