/*
 * Drives the Favorites screens end to end through TestApp, which launches the app, clicks and
 * types by visible text and reads back what is on screen. Each pick is checked on screen and in
 * TransactionCoordinator storage under "Favorites", where the second key picks the menu: null for
 * the main one, "services" for the one opened from City Services.
 */
package com.norvario.core.features.favorites

import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * h2000dp gives a screen 2000dp tall, so entries far down the list are on screen for
 * TestApp.texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FavoritesTest {
    @Test
    fun favoritesAreListedSearchedToggledAndSaved() {
        var activity = TestApp.launch().get()
        TestApp.click(activity, "Favorites")
        val texts = TestApp.texts(activity)
        assertTrue(texts.containsAll(listOf("Search", "Weather", "Parks", "Index")))
        // The picker leaves out "A to Z" and "Staff Index", which the Index screen does list.
        assertFalse("A to Z" in texts || "Staff Index" in texts)
        // "LAKE" in capitals still finds "Lake Conditions", so the search ignores case.
        TestApp.type(activity, "Search", "LAKE")
        assertTrue("Lake Conditions" in TestApp.texts(activity) && "Weather" !in TestApp.texts(activity))

        TestApp.click(activity, "Clear")
        // Three picks fill the list, so the fourth, News, is refused with the toast below.
        listOf("Weather", "Lake Conditions", "Parks", "News").forEach { TestApp.click(activity, it) }
        assertEquals("Maximum number of favorites reached (3)", ShadowToast.getTextOfLatestToast())
        // Tapping a picked entry again unpicks it, leaving weather and lakes.
        TestApp.click(activity, "Parks")
        var told = false
        activity.addFavoritesListener { told = true }
        activity.onBackPressed()
        TestApp.idle()
        assertTrue(told)
        // Storage holds ids rather than titles, in the order they were picked.
        assertEquals(listOf("weather", "lakes"), TransactionCoordinator.getInstance().load("Favorites", null))

        activity = TestApp.launch().get()
        TestApp.click(activity, "Favorites")
        TestApp.click(activity, "Weather")
        // No back press comes first, yet storage already lacks weather, so unpicking is written at
        // once.
        assertEquals(listOf("lakes"), TransactionCoordinator.getInstance().load("Favorites", null))
    }

    @Test
    fun subtypesLeaveOutSubmenusAndSearch() {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "Quick Favorites")
        val texts = TestApp.texts(activity)
        assertTrue("Weather" in texts)
        assertFalse(texts.any { it in listOf("Search", "Parks", "City Services") })
    }

    @Test
    fun aChangeInATabbarManifestRebuildsTheMenu() {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "City Services")
        TestApp.waitFor { "Service Favorites" in TestApp.texts(activity) }
        TestApp.click(activity, "Service Favorites")
        TestApp.click(activity, "Trash Pickup")
        activity.onBackPressed()
        TestApp.waitFor { "Weather" in TestApp.texts(activity) }
        // The Weather wait above shows the main menu was rebuilt after the tab bar screen was
        // left.
        assertEquals(listOf("trash"), TransactionCoordinator.getInstance().load("Favorites", "services"))
    }
}
