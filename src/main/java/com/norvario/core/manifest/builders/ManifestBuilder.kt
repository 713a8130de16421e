package com.norvario.core.manifest.builders

import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.components.FeatureIconType
import com.norvario.core.components.FeatureIconsColorManager
import com.norvario.core.components.FeatureIconsGrid
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner

/**
 * Builds the menu of the current manifest: a grid of its features, each of which runs on a tap.
 * It also keeps the launch popup's state for the menu fragments.
 */
class ManifestBuilder private constructor() {
    lateinit var activity: CoordinatorActivity

    /** True while the launch popup is on screen. */
    @set:JvmName("updateLaunchPopupCurrent")
    var isLaunchPopupCurrent = false

    var isLaunchPopupShown = false

    companion object {
        private val instance = ManifestBuilder()

        @JvmStatic
        fun getInstance(): ManifestBuilder = instance
    }

    fun setLaunchPopupCurrent(current: Boolean) {
        isLaunchPopupCurrent = current
    }

    /** A nested manifest menu shows the toolbar's back arrow. */
    fun setManifestMenuToolbar(nested: Boolean) {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(nested)
    }

    fun build(act: CoordinatorActivity, root: ConstraintLayout, onBuilt: () -> Unit, usesToolbar: Boolean) {
        val manifest = ManifestParser.getInstance().currentManifest!!
        val grid = ComposeView(act)
        grid.setContent {
            FeatureIconsGrid(
                features = manifest.features.values.toList(),
                colorManager = FeatureIconsColorManager(act.appColor),
                resourceRunner = ManifestResourceRunner(act),
                numColumns = 3,
                iconType = FeatureIconType.FILLED_CIRCLE,
                iconSize = 48
            ) { ManifestActionRunner.getInstance().runFeature(manifest, it) }
        }
        root.removeAllViews()
        root.addView(grid, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        onBuilt()
    }
}
