/*
 * Checks that the Index screen lists every feature, filters by search without regard to case, and
 * opens the chosen one under its own title.
 */
package com.norvario.core.features.index

import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.weather.WeatherFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class IndexTest {
    @Test
    fun indexListsFiltersAndRunsFeatures() {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "Index")
        // The Index lists "A to Z" and "Staff Index", which the Favorites picker leaves out.
        assertTrue(TestApp.texts(activity).containsAll(listOf("Weather", "Parks", "City Website", "A to Z", "Staff Index")))
        TestApp.type(activity, "Search", "lAKE")
        assertTrue("Lake Conditions" in TestApp.texts(activity) && "Weather" !in TestApp.texts(activity))
        TestApp.click(activity, "Lake Conditions")
        assertTrue(FragmentCoordinator.getInstance().currentFragment() is WeatherFragment)
        // The opened weather screen takes the index entry's title, not "Weather".
        assertEquals("Lake Conditions", activity.supportActionBar!!.title.toString())
    }
}
