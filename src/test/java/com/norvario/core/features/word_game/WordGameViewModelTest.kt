/*
 * Tests how WordGameViewModel fills its wordGameFeed. It fetches the game JSON and stores the
 * words, the dictionary and a CacheDate under the OCVGame1 group. Later loads are served from that
 * cache, and a new fetch happens once the cache date is more than seven days old. A failed fetch
 * or an empty game id must leave the words null and write no CacheDate. Each case sets up or
 * inspects the cache directly through TransactionCoordinator.
 */
package com.norvario.core.features.word_game

import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordGameViewModelTest {
    private val game = "https://games.norvario.example/public/word-game.json"

    /**
     * Builds a fresh view model, blocks until its feed has words, and returns the feed's value at
     * that point.
     */
    private fun play() = WordGameViewModel(game, "stub-backend-key").wordGameFeed.also { feed ->
        TestApp.waitFor { feed.value.words != null }
    }.value

    @Test
    fun fetchesTheGameThenUsesTheCacheForSevenDays() {
        TestApp.launch()
        val coordinator = TransactionCoordinator.getInstance()
        val fetched = play()
        assertEquals(listOf("lake", "park", "bridge"), fetched.words)
        assertEquals(listOf("lake", "park", "town", "road"), fetched.dictionary!!["4"])
        // The fetch stamps the cache with the current time in milliseconds. The next line allows
        // up to a minute between the stamp and the check.
        val cachedAt = coordinator.load("OCVGame1", "CacheDate") as Long
        assertTrue(System.currentTimeMillis() - cachedAt < 60000)
        // The cache holds the dictionary as a list of word lists without the map's keys. The
        // expected list is taken from the map's values in their order.
        assertEquals(fetched.dictionary!!.values.toList(), (coordinator.load("OCVGame1", "WordData") as WordGameCache).dictionary)

        // Only WordData is overwritten, so the fresh CacheDate stays and the next load must come
        // from this cache.
        coordinator.cache("OCVGame1", "WordData", WordGameCache().apply {
            words = listOf("cached")
            dictionary = listOf(listOf("ab", "cd"), listOf("xyz"))
        })
        val cached = play()
        assertEquals(listOf("cached"), cached.words)
        // The cached list of lists comes back as a map keyed by strings, in the order it was
        // stored.
        assertEquals(mapOf("2" to listOf("ab", "cd"), "3" to listOf("xyz")), cached.dictionary)

        // Dates the cache eight days back (8 × 86,400,000 ms), past the seven-day limit, so the
        // next play must fetch again.
        coordinator.cache("OCVGame1", "CacheDate", System.currentTimeMillis() - 8 * 86400000L)
        assertEquals(listOf("lake", "park", "bridge"), play().words)
        // The new fetch writes a CacheDate no earlier than the first one.
        assertTrue(coordinator.load("OCVGame1", "CacheDate") as Long >= cachedAt)
    }

    @Test
    fun aFailedFetchKeepsTheEmptyFeedAndCachesNothing() {
        TestApp.launch()
        TestApp.stopBackend()
        val crashes = ArrayList<Throwable>()
        // Exceptions that escape on this thread are collected instead of ending the run, so the
        // test can assert that the failed fetch raised none.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val feed = WordGameViewModel(game, "stub-backend-key").wordGameFeed
            // No words will ever arrive, so there is no condition to wait on. A fixed half second
            // gives the fetch time to fail before idling.
            Thread.sleep(500)
            TestApp.idle()
            assertEquals(emptyList<Throwable>(), crashes)
            assertNull(feed.value.words)
            assertNull(TransactionCoordinator.getInstance().load("OCVGame1", "CacheDate"))
        } finally {
            // The handler and the backend are restored in finally, so later tests run against a
            // live backend even if an assertion fails.
            Thread.currentThread().uncaughtExceptionHandler = null
            TestApp.startBackend()
        }
    }

    @Test
    fun anEmptyGameIdKeepsTheEmptyFeedAndFetchesNothing() {
        TestApp.launch()
        // An empty game id must not lead to a fetch: the feed keeps null words and dictionary, and
        // no cache date is written.
        val feed = WordGameViewModel("", "stub-backend-key").wordGameFeed
        TestApp.idle()
        assertNull(feed.value.words)
        assertNull(feed.value.dictionary)
        assertNull(TransactionCoordinator.getInstance().load("OCVGame1", "CacheDate"))
    }
}
