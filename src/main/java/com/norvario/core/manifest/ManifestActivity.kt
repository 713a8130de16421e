package com.norvario.core.manifest

import android.os.Bundle
import android.text.Html
import androidx.core.graphics.ColorUtils
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.EndpointConfiguration
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.utility.OCVArgs

/**
 * The launcher: binds the coordinators to itself, loads the app's manifest from the backend (or
 * from the cache when the backend can't be reached) and shows its menu.
 */
class ManifestActivity : CoordinatorActivity() {
    val parser: ManifestParser
        get() = ManifestParser.getInstance()

    val manifest: MainManifestFeed?
        get() = parser.currentManifest

    val languageCode: String by lazy { resources.configuration.locales[0].language }

    val navBarColor: Int
        get() = appColor

    /** The text colour that reads on the app colour. */
    val contrastColorHex: String
        get() = if (isLightColor(appColor)) "#000000" else "#FFFFFF"

    /** True when the app started from the cached manifest because the backend could not be reached. */
    var offline = false

    private val favoritesListeners = ArrayList<Delegate>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TransactionCoordinator.createInstance(this)
        PermissionCoordinator.getInstance().activity = this
        APICoordinator.getInstance().backendUrl = getString(R.string.backend_url)
        Bugsnag.start(this, Configuration(getString(R.string.bugsnag_api_key)).apply {
            endpoints = EndpointConfiguration(getString(R.string.bugsnag_notify_url), getString(R.string.bugsnag_sessions_url))
        })
        parser.setActivity(this)
        rebuildNewManifest()
    }

    /**
     * Loads the manifest anew and shows its menu in place of the current one.
     */
    fun rebuildNewManifest() {
        parser.parse(this) {
            runOnUiThread {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.coordinator_container, ManifestFragment.newInstance(OCVArgs(), this))
                    .commitAllowingStateLoss()
            }
        }
    }

    /** The menu on top shows its manifest's title in the toolbar. */
    override fun onLayoutCompleted() = setToolbarWithRightIcon(manifest?.title, null)

    fun isLightColor(color: Int): Boolean = ColorUtils.calculateLuminance(color) > 0.5

    /**
     * Tells the user that saved content is shown.
     * @throws IllegalStateException when the app is online, so there is no saved content to fall back on
     */
    fun showCacheMessage() {
        check(offline) { "The app is online" }
        displayToast("You are offline. Showing the content saved on this device.")
    }

    fun escapeHtml(text: String?): String = Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY).toString()

    /** Keeps the toolbar on screen for the feature that opens next. */
    fun setWidgetDoNotHideToolbar(keep: Boolean) {
        if (keep) supportActionBar?.show()
    }

    fun addFavoritesListener(listener: Delegate) {
        favoritesListeners.add(listener)
    }

    fun removeFavoritesListener(listener: Delegate) {
        favoritesListeners.remove(listener)
    }

    fun triggerFavoritesListeners() {
        favoritesListeners.toList().forEach { it.execute() }
    }
}
