/*
 * Checks the flash card view models: how the options feed is split into sections and cached, and
 * how a section's stored card order is written and read back. Entries are compared by id or by the
 * ContactEntry values themselves.
 */
package com.norvario.core.features.flash_card_game

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.ContactEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlashCardViewModelsTest {
    private val activity = TestApp.launch().get()
    private val feed = "https://feeds.norvario.example/contacts/city-staff.json"

    @Test
    fun theOptionsFeedBecomesAllSectionsAndOneListPerSection() {
        val vm = FlashCardOptionsViewModel(activity, feed)
        TestApp.waitFor { vm._flashcardFeed.value.isNotEmpty() }
        val ids = vm._flashcardFeed.value.mapValues { (_, entries) -> entries.map { it.id } }
        // "All Sections" holds c1, p1 and p2, while each section lists only its own ids.
        assertEquals(mapOf("All Sections" to listOf("c1", "p1", "p2"), "Council" to listOf("c1", "c2"), "Parks" to listOf("p1", "p2")), ids)
        // The cache holds the same map as a list of pairs under "gameIIContacts" and the feed URL.
        val cached = TransactionCoordinator.getInstance().load("gameIIContacts", feed) as List<Pair<String, List<ContactEntry>>>
        assertEquals(vm._flashcardFeed.value, cached.toMap())
    }

    @Test
    fun aSectionsCardsComeBackInStoredOrderWithoutUnknownOnes() {
        val vm = FlashCardGameViewModel()
        val (a, b, c) = listOf("a", "b", "c").map { ContactEntry(it) }
        val flag = mutableStateOf(false)
        // The stored order is c, a, gone, and writing it sets the flag.
        vm.cache(feed, "Parks", flag, listOf(c, a, ContactEntry("gone")))
        assertTrue(flag.value)
        // Reading with a, b and c on hand gives the stored order c, a, drops the unknown "gone"
        // and clears the flag.
        assertEquals(listOf(c, a), vm.loadCache(feed, "Parks", flag, mutableStateListOf(a, b, c)))
        assertFalse(flag.value)
        // When none of the stored ids is on hand the result is null, not an empty list.
        assertNull(vm.loadCache(feed, "Parks", flag, mutableStateListOf(b)))
        // A section never written gives an empty list.
        assertEquals(emptyList<ContactEntry>(), vm.loadCache(feed, "Council", flag, mutableStateListOf(a)))
    }
}
