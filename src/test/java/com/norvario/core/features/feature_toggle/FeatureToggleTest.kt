/*
 * Checks which feature the feature toggle screen shows inside its fraggy_container child, and the
 * toast or log it gives when it shows none. open() reaches each toggle through the app menu and
 * hands back the current fragment, and shownTitle() waits for the child screen and reads its
 * weather_title. The backend is stopped in one case and always restarted in a finally block, so
 * later tests still reach it.
 */
package com.norvario.core.features.feature_toggle

import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeatureToggleTest {
    private fun launch(): ManifestActivity = TestApp.launch().get()

    /** Opens the toggle from the menu, after leaving the screen open before it. */
    private fun open(activity: ManifestActivity, title: String): FeatureToggleFragment {
        // Back is pressed only when a screen is open, so the first call, made on the bare menu,
        // does not leave the app.
        if (FragmentCoordinator.getInstance().currentFragment() != null) activity.onBackPressed()
        TestApp.idle()
        TestApp.click(activity, title)
        // The cast throws ClassCastException if the title opens any other kind of screen.
        return FragmentCoordinator.getInstance().currentFragment() as FeatureToggleFragment
    }

    /** The title that the screen shown inside the toggle shows, once it is there. */
    private fun shownTitle(toggle: FeatureToggleFragment): String {
        // The child screen appears only after the feed is read, so its arrival has to be awaited.
        TestApp.waitFor { toggle.childFragmentManager.findFragmentById(R.id.fraggy_container) != null }
        // Reading weather_title assumes the child is a weather-style screen.
        return toggle.childFragmentManager.findFragmentById(R.id.fraggy_container)!!.requireView().findViewById<TextView>(R.id.weather_title).text.toString()
    }

    @Test
    fun showsTheFeatureThatTheFeedNamesAndRemembersIt() {
        var activity = launch()
        assertEquals("Weather", shownTitle(open(activity, "Spotlight")))
        assertEquals("Lake Conditions", shownTitle(open(activity, "Lake Alerts")))
        activity = launch()
        // On a fresh start Holiday Events shows nothing (see tellsWhyNothingIsShown), so here it
        // shows the feature last shown, which outlives the relaunch.
        assertEquals("Lake Conditions", shownTitle(open(activity, "Holiday Events")))

        // The toggle is built directly with its title, feed and appID rather than through the
        // menu.
        val alerts = FeatureToggleFragment.newInstance(OCVArgs(SerialPair("title", "Lake Alerts"),
            SerialPair("feed", "https://blogapi.norvario.example/prod/blog_lake_alerts"), SerialPair("appID", "norvario-demo")), activity)
        activity.onBackPressed()
        FragmentCoordinator.getInstance().newFragment(alerts)
        assertEquals("Lake Conditions", shownTitle(alerts as FeatureToggleFragment))

        TestApp.stopBackend()
        try {
            activity = launch()
            // With the backend down, Spotlight, which showed Weather online, falls back to the
            // remembered Lake Conditions.
            assertEquals("Lake Conditions", shownTitle(open(activity, "Spotlight")))
        } finally {
            TestApp.startBackend()
        }
    }

    @Test
    fun tellsWhyNothingIsShown() {
        val activity = launch()
        val toggle = open(activity, "Holiday Events")
        // The empty container is checked only once the log line under this tag exists, since until
        // then the toggle may still be loading.
        TestApp.waitFor { ShadowLog.getLogsForTag("FeatureToggleFragment - ").isNotEmpty() }
        assertNull(toggle.childFragmentManager.findFragmentById(R.id.fraggy_container))
        // Each title below gives its own toast, so each failure is told apart on screen.
        open(activity, "Winter Programs")
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == "Nothing is being displayed at this time" }
        open(activity, "Summer Programs")
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == "Feature Toggle is not set up correctly" }
        open(activity, "Quick Links")
        TestApp.waitFor { ShadowToast.getTextOfLatestToast() == "Feature Toggle cannot find feature within the FeatureSet" }
    }
}
