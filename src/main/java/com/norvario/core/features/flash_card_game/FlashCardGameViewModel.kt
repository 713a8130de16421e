/*
 * Saves and restores which contact entries a game section showed, keyed by section name and feed
 * URL in one cache bucket. cache stores only the entry ids and sets the caller's load flag.
 * loadCache resolves the stored ids against a list the caller already holds, then clears the flag.
 */
package com.norvario.core.features.flash_card_game

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.ContactEntry

class FlashCardGameViewModel : ViewModel() {
    fun cache(
        feedURL: String,
        sectionToCache: String,
        loadFlag: MutableState<Boolean>,
        listToCache: List<ContactEntry>
    ) {
        // Plain concatenation, so section "ab" with URL "c" and section "a" with URL "bc" share
        // the key "abc".
        val cacheKey = "$sectionToCache$feedURL"
        // apply on viewModelScope launches nothing, so this block runs at once on the calling
        // thread.
        viewModelScope.apply {
            TransactionCoordinator.getInstance().cache(
                "oCVGameIISectionCache",
                cacheKey,
                listToCache.map { it.id })
            loadFlag.value = true
        }
    }

    fun loadCache(
        feedURL: String,
        sectionToCache: String,
        loadFlag: MutableState<Boolean>,
        listToLoadInto: SnapshotStateList<ContactEntry>
    ): SnapshotStateList<ContactEntry>? {
        // Returns an empty list when nothing is stored or the stored list is empty. Returns null
        // only when ids were stored but none match listToLoadInto. For example, ids [a, c] against
        // entries [a, b] give [a].
        val cacheKey = "$sectionToCache$feedURL"
        val cacheList = mutableStateListOf<ContactEntry>()
        var retVal: SnapshotStateList<ContactEntry>? = cacheList

        (TransactionCoordinator.getInstance()
            .load("oCVGameIISectionCache", cacheKey) as List<String>?)?.let { ids ->
            viewModelScope.apply {
                if (ids.isNotEmpty()) {
                    for (id in ids) {
                        val found = listToLoadInto.find { it.id == id }
                        found?.let {
                            cacheList.add(it)
                        }
                    }
                    if (cacheList.isEmpty()) {
                        retVal = null
                    }
                }
            }
        }
        loadFlag.value = false
        return retVal
    }
}
