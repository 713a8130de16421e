/*
 * Shows the features of the hosting activity's manifest as a searchable list of cards, drawn with
 * Compose inside a fragment. newInstance attaches the coordinator activity and stores the
 * arguments. onCreateView reads the manifest's features and hands them to IndexList, which filters
 * them by the search text and draws a FeatureCard for each. Tapping a card keeps the toolbar shown
 * and asks ManifestActionRunner to run that feature. The host must be a ManifestActivity whose
 * manifest is loaded before the view is created.
 */
package com.norvario.core.features.index

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.ComposeSearchBar
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.utility.OCVArgs

class IndexFragment : OCVFragment() {

    companion object {

        /**
         * Attaches the coordinator activity through setCoordinatorAct and stores the arguments as
         * a serializable under the key "args" in the fragment's bundle.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment =
                IndexFragment()
            fragment.setCoordinatorAct(activity)
            val b = Bundle()
            b.putSerializable("args", args)
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Left empty, as the view comes from the ComposeView returned by onCreateView rather than from
     * a layout ID.
     */
    override fun setLayoutID() {
    }

    override fun onViewInflated() {
    }

    override fun onClick(v: View?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ComposeView {

        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true)

        // return a compose view
        val composeView = ComposeView(requireContext())
        // Disposes the composition when the view tree's lifecycle is destroyed, so the Compose
        // content follows the fragment's view rather than the fragment itself.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {

            val act = mAct as ManifestActivity
            // The cast and the non-null assertion throw if the activity is not a ManifestActivity
            // or its manifest is still null.
            val manifest = act.manifest!!
            val featureList = manifest.features

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the map's values are passed, so the list follows the map's iteration order.
                IndexList(
                    featureList.values.toList()
                )
            }


        }
        return composeView
    }


    /**
     * The search text lives in remembered state shared with ComposeSearchBar, and reading it below
     * makes each change recompose the list and reapply the filter.
     */
    @Composable
    fun IndexList(features: List<FeatureObject>) {

        // search text value
        val searchText = remember { mutableStateOf("") }

        // search bar
        ComposeSearchBar(mAct as ManifestActivity, searchText)

        // lazy column list
        LazyColumn(
            modifier = Modifier
                .padding(10.dp)
                .background(Color(0xFFEEEEEE))
        ) {

            // filter feature objects
            val filteredFeatures =
                if (searchText.value.isNotEmpty()) {
                    // Matches anywhere in the title, ignoring case, so the search "map" keeps a
                    // feature titled "Site Map", and every title must be non-null here.
                    features.filter { feature ->
                        feature.title!!.contains(searchText.value, ignoreCase = true)
                    }
                } else {
                    // An empty search shows every feature unfiltered.
                    features
                }

            // lazy column items
            items(filteredFeatures) { feature ->
                FeatureCard(feature = feature)
            }

        }
    }


    /**
     * Draws one feature as a full-width white card with rounded corners and 6 dp of vertical
     * spacing.
     */
    @Composable
    fun FeatureCard(feature: FeatureObject) {

        // The toolbar flag is set first, so it is already true when runFeature is called for this
        // feature.
        Card(
            modifier = Modifier
                .padding(
                    vertical = 6.dp,
                    horizontal = 0.dp
                )
                .fillMaxWidth()
                .clickable {

                    // don't hide the toolbar
                    (mAct as ManifestActivity).setWidgetDoNotHideToolbar(true)

                    // open feature
                    ManifestActionRunner.getInstance()
                        .runFeature((mAct as ManifestActivity).manifest, feature)
                },
            RoundedCornerShape(14.dp),
            backgroundColor = Color.White
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The weight lets the title fill the remaining row width.
                Text(
                    text = feature.title!!,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )

            }

        }


    }


}
