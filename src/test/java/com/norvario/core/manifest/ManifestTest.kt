/*
 * Exercises the app's start-up from a manifest: the menu built from the backend's manifest and
 * what a tap on it opens. Other cases cover starting offline from a cached manifest and rebuilding
 * the menu only when forced. Further cases cover the launch popup, the one-time weather redirect,
 * nested menus, loading manifests by key or all-in-one login, and translated titles. Most cases
 * launch through TestApp and then read or set flags that the app keeps in TransactionCoordinator
 * under group and key pairs.
 */
package com.norvario.core.manifest

import android.content.Intent
import androidx.appcompat.app.ActionBar
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.weather.WeatherFragment
import com.norvario.core.transactions.ReturnDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    /**
     * A getter, so each use fetches the coordinator instance current at that moment instead of
     * holding one from construction.
     */
    private val tc get() = TransactionCoordinator.getInstance()

    @Test
    fun startShowsTheBackendsMenuAndATapOpensAFeature() {
        val activity = TestApp.launch().get()
        assertEquals("Norvario City", activity.supportActionBar?.title.toString())
        // The menu shows exactly the manifest's feature titles, in the manifest's order, with no
        // other text.
        assertEquals(activity.manifest!!.features.values.map { it.title }, TestApp.texts(activity))
        assertTrue(TestApp.texts(activity).containsAll(listOf("Weather", "Parks", "City Website")))
        TestApp.click(activity, "Weather")
        assertTrue(FragmentCoordinator.getInstance().currentFragment() is WeatherFragment)
        assertEquals("Weather", activity.supportActionBar?.title.toString())
        activity.onBackPressed()
        TestApp.idle()
        assertEquals("Norvario City", activity.supportActionBar?.title.toString())

        TestApp.click(activity, "City Website")
        // A link entry starts another activity with the URL as its data instead of pushing a
        // fragment.
        assertEquals("https://www.norvario.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun withTheBackendStoppedTheAppStartsFromTheCachedManifest() {
        // This first launch, with the backend up, comes before the backend is stopped. The offline
        // launch below must then still show the menu.
        TestApp.launch()
        TestApp.stopBackend()
        try {
            val activity = TestApp.launch().get()
            assertTrue(activity.offline)
            assertTrue(TestApp.texts(activity).contains("Parks"))
        } finally {
            TestApp.startBackend()
        }
    }

    @Test
    fun theMenuIsRebuiltOnlyWhenForced() {
        val controller = TestApp.launch()
        val root = controller.get().findViewById<ConstraintLayout>(R.id.manifest_root)
        // The first child of the root is held so the test can check by identity whether the menu
        // was replaced.
        val grid = root.getChildAt(0)
        controller.pause().resume()
        assertTrue(root.getChildAt(0) === grid)

        // Setting this flag makes the next resume rebuild the menu, and the rebuild sets it back
        // to false.
        tc.cache("Login", "ForceLoadManifest", true)
        controller.pause().resume()
        TestApp.idle()
        assertFalse(root.getChildAt(0) === grid)
        assertEquals(false, tc.load("Login", "ForceLoadManifest"))
    }

    @Test
    fun theLaunchPopupRunsItsOptionsAndStopsShowingOnceAccepted() {
        val activity = TestApp.launch().get()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Welcome to Norvario", dialog.findViewById<TextView>(R.id.launch_popup_title).text)
        assertEquals("Got it", dialog.findViewById<TextView>(R.id.launch_popup_accept).text)
        val options = dialog.findViewById<LinearLayout>(R.id.launch_popup_container)
        // Only Button children count as options, so any other views in the container are ignored.
        val buttons = (0 until options.childCount).map { options.getChildAt(it) }.filterIsInstance<Button>()
        assertEquals(listOf("Weather", "Parks"), buttons.map { it.text })
        // Tapping an option must close the popup and open that feature.
        buttons[0].performClick()
        TestApp.idle()
        assertFalse(dialog.isShowing)
        assertTrue(FragmentCoordinator.getInstance().currentFragment() is WeatherFragment)

        // Until it is accepted, the popup shows again on the next launch. Accepting it stores
        // launchPopupShown as true.
        TestApp.launch()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.launch_popup_accept).performClick()
        assertEquals(true, tc.load("manifest", "launchPopupShown"))
        TestApp.launch()
        // With the flag set, a later launch shows no new dialog, so the latest dialog is still the
        // accepted one.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun theWeatherRedirectOpensWeatherOnce() {
        TestApp.launch()
        // The flag is set between two launches, and the second launch acts on it.
        tc.cache("Weather", "InitialRedirect", true)
        val activity = TestApp.launch().get()
        val weather = FragmentCoordinator.getInstance().currentFragment() as WeatherFragment
        // The redirect opens weather with its own header and a city argument, then clears the flag
        // so it happens once.
        assertEquals("Local Weather", weather.header)
        assertEquals("Minneapolis", weather.arguments.getString("city"))
        assertEquals(false, tc.load("Weather", "InitialRedirect"))
        activity.onBackPressed()
        TestApp.idle()
        // Going back from the redirected weather screen leaves no fragment behind.
        assertNull(FragmentCoordinator.getInstance().currentFragment())
    }

    @Test
    fun aNestedMenuShowsItsManifestAndLeavingItRestoresTheApps() {
        val controller = TestApp.launch()
        val activity = controller.get()
        val parser = ManifestParser.getInstance()
        TestApp.click(activity, "Parks")
        // Opening Parks loads a nested manifest. The test waits until that manifest is current and
        // its entries are drawn.
        TestApp.waitFor { parser.currentManifest?.title == "Parks" && TestApp.texts(activity).isNotEmpty() }
        assertEquals("Parks", activity.supportActionBar?.title.toString())
        assertEquals(listOf("Park Map", "Park Weather"), TestApp.texts(activity))
        // The activity's manifestKey follows the nested manifest.
        assertEquals("parks", activity.manifestKey)
        // A full stop and restart must rebuild the same nested menu with the up button, not fall
        // back to the app's own menu.
        controller.pause().stop().start().resume()
        TestApp.idle()
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(listOf("Park Map", "Park Weather"), TestApp.texts(activity))

        activity.onBackPressed()
        TestApp.idle()
        // Going back leaves the nested menu, and the parser's current manifest is again the same
        // object as the app manifest.
        assertTrue(parser.currentManifest === parser.appManifest)
        assertEquals("Norvario City", activity.supportActionBar?.title.toString())
    }

    @Test
    fun manifestsLoadByKeyAndByAllInOneLogin() {
        val activity = TestApp.launch().get()
        val parser = ManifestParser.getInstance()
        val answers = ArrayList<String?>()
        // Answers and errors both go into one list, so each waitFor counts entries to tell when
        // the next call has finished.
        val delegate = object : ReturnDelegate<String>() {
            override fun receive(value: String?) { answers.add(value) }
            override fun error(error: String) { answers.add(error) }
        }
        parser.parseManifestByKey("services", delegate)
        TestApp.waitFor { answers.size == 1 }
        assertEquals("Success", answers[0])
        assertEquals("City Services", parser.appManifest?.title)
        assertEquals("services", activity.manifestKey)

        parser.parseManifestByKey("nowhere", delegate)
        TestApp.waitFor { answers.size == 2 }
        // An unknown key answers "No Manifest".
        assertEquals("No Manifest", answers[1])
        // Opening an unknown key as a menu feature shows the not-connected toast. The test waits
        // for that toast, not for the callback.
        parser.parseManifestMenuFeature("nowhere") { answers.add("Built") }
        TestApp.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("You are not connected") == true }

        // An all-in-one login resolves its key to an app and a manifest. The key becomes the
        // activity's manifestKey, and the login is recorded under AIOAnalytics.
        parser.parseAllInOneLogin("norvario-parks", true, delegate)
        TestApp.waitFor { answers.size == 3 }
        assertEquals("Success", answers[2])
        assertEquals("Parks", parser.currentManifest?.title)
        assertEquals("norvario-parks", activity.manifestKey)
        assertEquals(true, tc.load("AIOAnalytics", "norvario-parks"))
    }

    @Test
    @Config(qualifiers = "es")
    fun inSpanishTheTranslatedTitlesShow() {
        val activity = TestApp.launch().get()
        // The es qualifier sets the activity's language code. Translated titles show in Spanish,
        // while City Services stays in English among them.
        assertEquals("es", activity.languageCode)
        assertTrue(TestApp.texts(activity).containsAll(listOf("Clima", "Lagos", "Parques", "City Services", "Noticias")))
        // The Spanish weather header comes from the manifest's featureTitlesOverride.
        assertEquals("Clima Local", activity.manifest?.featureTitlesOverride?.weather)
    }
}
