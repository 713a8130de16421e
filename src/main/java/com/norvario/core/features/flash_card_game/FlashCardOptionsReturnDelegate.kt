/*
 * Turns a fetched contacts feed into the section map the flash-card options screen shows, and
 * caches it under the feed URL. receive puts an "All Sections" entry first, holding every entry
 * from every section that has an image, then adds each section unfiltered. A null feed goes to
 * error, which shows the cache message and falls back to a retry snackbar and log if that throws.
 */
package com.norvario.core.features.flash_card_game

import android.util.Log
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.ContactsFeed
import com.norvario.core.transactions.ReturnDelegate

class FlashCardOptionsReturnDelegate(
    private val feedURL: String,
    private val model: FlashCardOptionsViewModel,
    private val mAct: ManifestActivity
) : ReturnDelegate<ContactsFeed>() {
    override fun receive(value: ContactsFeed?) {
        if (value == null) {
            // Inside this class, error resolves to the override below rather than the standard
            // library function, so nothing is thrown here.
            error("No content")
            Log.d("ERROR", "build() - receive: No content")
            return
        }

        val entriesWithImages = value.entries.values.flatten().filter { it.image != null }
        val feed = mutableListOf(Pair("All Sections", entriesWithImages))

        value.entries.forEach {
            feed.add(Pair(it.key, it.value))
        }

        feed.apply {
            if (this.isNotEmpty()) {
                TransactionCoordinator.getInstance()
                    .cache("gameIIContacts", feedURL, this)
            }
        }
        // toMap keeps the last pair for a repeated key, so a section named "All Sections" would
        // replace the combined entry.
        model._flashcardFeed.value = feed.toMap()
        TransactionCoordinator.getInstance()
            .cache("gameIIContacts", feedURL, feed)
    }

    override fun error(error: String) {
        try {
            mAct.showCacheMessage()
        } catch (e: Exception) {
            mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", null)
            OCVLog.e("OCV - Critical Error", error)
        }
    }
}
