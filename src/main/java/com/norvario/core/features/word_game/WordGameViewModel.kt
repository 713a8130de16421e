/*
 * Supplies the word game's words and dictionary to observers through a state flow that is filled
 * once, when the view model is created. Construction reads the stored cache date and takes one of
 * three paths. If there is no date, or the date is a week old or more, it fetches the feed over
 * the network, publishes it and rewrites both the date and the word data. Otherwise it reads the
 * cached word data back and turns it into a feed.
 */
package com.norvario.core.features.word_game

import android.text.format.DateUtils
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WordGameViewModel(
    gameID: String,
    xAPIKey: String
) : ViewModel() {
    private val transactionCoordinator = TransactionCoordinator.getInstance()
    /**
     * Starts as an empty feed, so collectors see a value before any path below fills it; each path
     * replaces the value whole.
     */
    private val _wordGameFeed = MutableStateFlow(WordGameFeed())
    val wordGameFeed: StateFlow<WordGameFeed>
        get() = _wordGameFeed


    init {

        Log.e("Game","url is ${gameID}")
        Log.e("Game","base url is ${gameID.substringBefore("/public/")}/public/")
        Log.e("Game","other part of url is ${gameID.substringAfter("/public/")}")


        // Compared against cacheDate plus one week: for data cached at time T, a start at T plus
        // six days uses the cache, while a start at T plus seven days or later fetches again.
        val currentTime = System.currentTimeMillis()

        // 7 day cache life
        val cacheDate = transactionCoordinator.load("OCVGame1", "CacheDate") as Long?
        val cacheExpiry = cacheDate?.plus(DateUtils.WEEK_IN_MILLIS)

        if (cacheDate == null) {
            println("Wren Cache Null")

            // An empty gameID skips the fetch, leaving the feed empty and no cache date stored.
            if (gameID != "") {
                viewModelScope.launch {
                    // A failed request or an unreadable answer leaves the feed and cache as they were.
                    try {
                        // For "a/public/b" this gives "a/public/"; a gameID without "/public/"
                        // makes indexOf return -1 and substring throw, which the catch below
                        // absorbs.
                        val apiPrefix =
                            "${gameID.substring(0, gameID.indexOf("/public/"))}/public/"
                        val api = APICoordinator.createAPI(apiPrefix)
                        // Takes the text after the first "/public/", which is "b" in the example
                        // above; this becomes the request path passed with xAPIKey.
                        val apiPostfix = gameID.split("/public/")[1]
                        val response = api.getWordGame(apiPostfix, xAPIKey)



                        val feed = response.data

                        // Data of any other type fails this cast and ends the coroutine through
                        // the catch.
                        _wordGameFeed.value = feed as WordGameFeed

                        val currentTime = System.currentTimeMillis()
                        // Stores the fetch time, which restarts the one-week window checked on the
                        // next construction.
                        transactionCoordinator.cache("OCVGame1", "CacheDate", currentTime)


                        val dictionary = feed.dictionary
                        // the dictionary is cached as a list of word lists, not as a map
                        val wordLists = dictionary!!.values.toList()
                        val wordGameCache = WordGameCache()
                        wordGameCache.words = feed.words
                        wordGameCache.dictionary = wordLists

                        transactionCoordinator.cache("OCVGame1", "WordData", wordGameCache)
                    } catch (e: Exception) {
                    }
                }
            }

        } else if (currentTime >= cacheExpiry!!) {
            // Runs the same fetch as the branch above, reached only when a date exists and is at
            // least a week old.
            println("Wren Cache Expired")

            if (gameID != "") {
                viewModelScope.launch {
                    try {
                        val apiPrefix =
                            "${gameID.substring(0, gameID.indexOf("/public/"))}/public/"
                        val api = APICoordinator.createAPI(apiPrefix)
                        val apiPostfix = gameID.split("/public/")[1]
                        val response = api.getWordGame(apiPostfix, xAPIKey)



                        val feed = response.data

                        _wordGameFeed.value = feed as WordGameFeed

                        val currentTime = System.currentTimeMillis()
                        transactionCoordinator.cache("OCVGame1", "CacheDate", currentTime)

                        // the dictionary is cached as a list of word lists, not as a map
                        val dictionary = feed.dictionary
                        val wordLists = dictionary!!.values.toList()
                        val wordGameCache = WordGameCache()
                        wordGameCache.words = feed.words
                        wordGameCache.dictionary = wordLists

                        transactionCoordinator.cache("OCVGame1", "WordData", wordGameCache)
                    } catch (e: Exception) {
                    }
                }
            }
        } else {
            println("Wren Cache Used")

            // The fetch paths launch on viewModelScope's default dispatcher, but this cache read
            // runs on the IO dispatcher.
            viewModelScope.launch(Dispatchers.IO) {
                val cached = transactionCoordinator.load("OCVGame1", "WordData") as WordGameCache
                val feed = WordGameFeed()
                feed.words = cached.words
                // rebuild the dictionary map, keyed by the word length of each list
                val wordLists = cached.dictionary!!
                val dictionary = mutableMapOf<String, List<String>>()
                for (wordList in wordLists) {
                    // Keys each list by the length of its first word, so a list starting with
                    // "cat" goes under "3"; each list must be non-empty, and a later list whose
                    // first word has the same length replaces an earlier one.
                    dictionary[wordList[0].length.toString()] = wordList
                }
                feed.dictionary = dictionary


                _wordGameFeed.value = feed


            }
        }

    }


}
