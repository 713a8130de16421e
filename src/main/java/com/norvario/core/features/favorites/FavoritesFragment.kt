/*
 * Shows a searchable list of favorite features in a Compose view hosted by a fragment, and tells
 * the host activity when the stored favorites have changed. onCreate keeps a copy of the stored
 * favorites list from TransactionCoordinator. onCreateView builds a FavoritesViewModel from the
 * "subtypes" argument and renders its featureList through FavoritesList and FavoriteCard, where
 * tapping a card calls toggleFavorite. onDestroy loads the stored list again, compares it with the
 * copy, and on a difference either rebuilds the manifest or fires the favorites listeners.
 */
package com.norvario.core.features.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

class FavoritesFragment : OCVFragment() {
    /**
     * Set to false during composition when the "subtypes" argument contains "noSearch", which
     * makes FavoritesList leave out the search bar; no shown code sets it back to true.
     */
    var useSearch = true
    /**
     * Filled in onCreate and compared against in onDestroy, so it must be assigned before
     * onDestroy runs or reading it throws.
     */
    lateinit var beginningFavorites: List<String>

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment using the provided
         * parameters.
         *
         * @param args An instance of OCVArgs which will be passed to this object.
         * @return A new instance of fragment FavoritesFragment.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // The activity is set directly on the new fragment, and the OCVArgs are stored in the
            // arguments bundle under the "args" key.
            val fragment = FavoritesFragment().apply {
                coordinatorAct = activity
                arguments = Bundle().apply {
                    putSerializable("args", args)
                }
            }
            return fragment
        }
    }

    override fun setLayoutID() {}
    override fun onViewInflated() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {
        setHasOptionsMenu(true)
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the destruction of the view tree's lifecycle.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                val factory =
                    viewModelProviderFactoryOf {
                        FavoritesViewModel(
                            this@FavoritesFragment.arguments.get("subtypes") as List<String>?, mAct as ManifestActivity
                        )
                    }
                // The fixed key "Favorites" makes later compositions reuse the same stored
                // ViewModel, so the factory lambda builds one only when none exists yet for that
                // key.
                val favoritesViewModel: FavoritesViewModel =
                    viewModel(
                        key = "Favorites",
                        factory = factory
                    )

                // Recomposes the list each time the view model's featureList emits a new value.
                val featureList by favoritesViewModel.featureList.collectAsState()

                val subtypes = this@FavoritesFragment.arguments.get("subtypes") as List<*>?

                if (subtypes != null && subtypes.contains("noSearch"))
                    useSearch = false

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FavoritesList(
                        featureList, { favorite ->
                            favoritesViewModel.toggleFavorite(favorite)
                        }
                    )
                }
            }
        }
    }

    override fun onClick(v: View) {}

    @Composable
    fun FavoritesList(features: List<FavoriteFeature>, onFavorite: (FavoriteFeature) -> Unit) {
        // Remembered across recompositions, and it starts empty; since every title contains the
        // empty string, all features show until text is typed.
        val filter = remember { mutableStateOf("") }

        if (useSearch)
            ComposeSearchBar(mAct as ManifestActivity, filter)

        // The title match ignores case, so typing "map" keeps a feature titled "Campus Map".
        LazyColumn(
            modifier = Modifier
                .padding(10.dp)
                .background(Color(0xFFEEEEEE))
        ) {
            // Only show features whose title matches the current search text
            items(features.filter { it.title.contains(filter.value, ignoreCase = true) }) { feature ->
                FavoriteCard(feature, onFavorite)
            }
        }
    }

    @Composable
    fun FavoriteCard(feature: FavoriteFeature, onFavorite: (FavoriteFeature) -> Unit) {
        // The whole card is clickable and passes its own feature to onFavorite, which the caller
        // routes to toggleFavorite.
        Card(
            modifier = Modifier
                .padding(vertical = 6.dp)
                .fillMaxWidth()
                .clickable(onClick = { onFavorite(feature) }),
            shape = RoundedCornerShape(14.dp),
            backgroundColor = Color.White
        ) { Text(feature.title) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and uses mAct, so the activity must already be set at this
        // point; a missing stored entry becomes an empty list, which counts as no favorites.
        beginningFavorites =
            TransactionCoordinator.getInstance().load("Favorites", mAct.manifestKey) as List<String>?
                ?: emptyList()
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        val currentFavorites =
            TransactionCoordinator.getInstance().load("Favorites", mAct.manifestKey) as List<String>?
                ?: emptyList()
        // Containment checked both ways compares the lists as sets, ignoring order and duplicates:
        // [a, b] against [b, a] counts as unchanged and does nothing, while [a] against [a, b]
        // counts as changed.
        if (!beginningFavorites.containsAll(currentFavorites) || !currentFavorites.containsAll(
                beginningFavorites
            )) {
            // A manifest with favoritesUseTabbar true leads to a rebuild of the manifest; a false
            // value or a null manifest leads to the favorites listeners being triggered instead.
            if ((mAct as ManifestActivity).manifest?.favoritesUseTabbar == true)
                (mAct as ManifestActivity).rebuildNewManifest()
            else
                (mAct as ManifestActivity).triggerFavoritesListeners()
        }
        super.onDestroy()
    }
}
