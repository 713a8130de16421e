/*
 * Turns a manifest feature into the action that opens it. Links go to
 * TransactionCoordinator.openLink, and every other type is mapped by getFragmentFromFeature to a
 * fragment, which FragmentCoordinator then shows. A single instance is shared through getInstance
 * and the instance field. Both methods take the current activity from TransactionCoordinator.
 */
package com.norvario.core.manifest.runners

import com.norvario.core.base.BaseFragment
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.favorites.FavoritesFragment
import com.norvario.core.features.feature_toggle.FeatureToggleFragment
import com.norvario.core.features.index.IndexFragment
import com.norvario.core.features.nex_bill_pay.NexBillPayFragment
import com.norvario.core.features.notes.NotesFragment
import com.norvario.core.features.qr_code_dynamic.QRCodeDynamicMain
import com.norvario.core.features.qr_reader.QRReaderFragment
import com.norvario.core.features.sex_health_quiz.SexHealthQuiz
import com.norvario.core.features.weather.WeatherFragment
import com.norvario.core.manifest.ManifestFragment
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/**
 * Opens a feature: the screen of its type, with the feature's fields that the screen reads as its
 * arguments, or its URL when the feature is a link.
 */
class ManifestActionRunner private constructor() {
    companion object {
        @JvmField
        val instance = ManifestActionRunner()

        @JvmStatic
        fun getInstance(): ManifestActionRunner = instance

        /**
         * Feature types are compared as strings; "1" marks a link and is checked before any
         * fragment lookup.
         */
        const val TYPE_LINK = "1"
    }

    fun runFeature(manifest: MainManifestFeed?, feature: FeatureObject) {
        val act = TransactionCoordinator.getInstance().activity
        // Links never touch the manifest, so they open even when manifest is null. A null url is
        // passed on as an empty string.
        if (feature.type == TYPE_LINK) {
            TransactionCoordinator.getInstance().openLink(feature.url ?: "")
            return
        }
        // A null manifest and an unknown type both end in the toast, e.g. type "99" makes
        // getFragmentFromFeature return null.
        val fragment = manifest?.let { getFragmentFromFeature(feature, it, true) }
        if (fragment == null) act.displayToast("${feature.title} can't be opened in this app")
        else FragmentCoordinator.getInstance().newFragment(fragment)
    }

    /**
     * @return the screen of the feature's type, or null when this app has none for it
     */
    fun getFragmentFromFeature(feature: FeatureObject?, manifest: MainManifestFeed, usesToolbar: Boolean): BaseFragment? {
        // A null feature has no screen.
        if (feature == null) return null
        val act = TransactionCoordinator.getInstance().activity
        val title = SerialPair("title", feature.title)
        // Each type passes the arguments its screen reads. "5" takes the manifest's default
        // coordinates and city. "33" and "34" take the feature's url, and "36" takes it as "feed".
        // "62" and "63" open a nested menu by submenuID. subtypes are copied into an ArrayList so
        // the argument is Serializable.
        val fragment = when (feature.type) {
            "5" -> WeatherFragment.newInstance(OCVArgs(title, SerialPair("lat", manifest.defaultLat), SerialPair("lon", manifest.defaultLong), SerialPair("city", manifest.defaultCity), SerialPair("analyticsID", feature.analyticsName)), act)
            "30" -> FavoritesFragment.newInstance(OCVArgs(title, SerialPair("subtypes", feature.subtypes?.let { ArrayList(it) })), act)
            "31" -> IndexFragment.newInstance(OCVArgs(title), act)
            "32" -> NotesFragment.newInstance(OCVArgs(title), act)
            "33" -> NexBillPayFragment.newInstance(OCVArgs(title, SerialPair("url", feature.url)), act)
            "34" -> QRCodeDynamicMain.newInstance(OCVArgs(title, SerialPair("url", feature.url)), act)
            "35" -> QRReaderFragment.newInstance(act, OCVArgs(title, SerialPair("subtypes", feature.subtypes?.let { ArrayList(it) })))
            "36" -> FeatureToggleFragment.newInstance(OCVArgs(title, SerialPair("feed", feature.url), SerialPair("appID", feature.appID)), act)
            "37" -> SexHealthQuiz.newInstance(OCVArgs(title), act)
            "62", "63" -> ManifestFragment.newInstance(OCVArgs(title, SerialPair("manifestKey", feature.submenuID)), act)
            else -> null
        }
        (fragment as? OCVFragment)?.usesToolbar = usesToolbar
        // usesToolbar has been set only on OCVFragment screens; other BaseFragment kinds are
        // returned as built.
        return fragment
    }
}
