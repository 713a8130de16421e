package com.norvario.core.features.word_game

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
    private val _wordGameFeed = MutableStateFlow(WordGameFeed())
    val wordGameFeed: StateFlow<WordGameFeed>
        get() = _wordGameFeed


    init {

        Log.e("Game","url is ${gameID}")
        Log.e("Game","base url is ${gameID.substringBefore("/public/")}/public/")
        Log.e("Game","other part of url is ${gameID.substringAfter("/public/")}")


        val currentTime = System.currentTimeMillis()

        // 7 day cache life
        val cacheOld = transactionCoordinator.load("OCVGame1", "CacheDate") as Long?
        val cacheLimit = cacheOld?.plus(604800000)

        // No stored date means nothing has been fetched yet, so the feed must come from the
        // network.
        if (cacheOld == null) {
            println("Wren Cache Null")

            // An empty gameID skips the fetch, leaving the feed at its empty default.
            if (gameID != "") {
                viewModelScope.launch {
                    // A failed request or an unreadable answer leaves the feed and cache as they were.
                    try {
                        val apiPrefix =
                            "${gameID.substring(0, gameID.indexOf("/public/"))}/public/"
                        val api1 = APICoordinator.createAPI(apiPrefix)
                        // Everything after the first "/public/" is the path passed to getWordGame; the
                        // prefix before it becomes the API base.
                        val apiPostfix = "${gameID.split("/public/")[1]}"
                        val api2 = api1.getWordGame(apiPostfix, xAPIKey)



                        val api3 = api2 as APICoordinator.Internal<WordGameFeed>
                        val api4 = api3.data

                        _wordGameFeed.value = api4 as WordGameFeed

                        val currentTime = System.currentTimeMillis()
                        // The date is written before WordData, so a failure between the two leaves a
                        // fresh date with stale or missing word data.
                        transactionCoordinator.cache("OCVGame1", "CacheDate", currentTime)


                        val dict = api4.dictionary
                        // the dictionary is cached as a list of word lists, not as a map
                        val myList1 = dict!!.values.toList()
                        val aa = api4
                        val gg = WordGameCache()
                        gg.words = aa.words
                        gg.dictionary = myList1

                        transactionCoordinator.cache("OCVGame1", "WordData", gg)
                    } catch (e: Exception) {
                    }
                }
            }

        } else if (currentTime >= cacheLimit!!) {
            println("Wren Cache Expired")

            if (gameID != "") {
                viewModelScope.launch {
                    try {
                        val apiPrefix =
                            "${gameID.substring(0, gameID.indexOf("/public/"))}/public/"
                        val api1 = APICoordinator.createAPI(apiPrefix)
                        val apiPostfix = "${gameID.split("/public/")[1]}"
                        val api2 = api1.getWordGame(apiPostfix, xAPIKey)



                        val api3 = api2 as APICoordinator.Internal<WordGameFeed>
                        val api4 = api3.data

                        _wordGameFeed.value = api4 as WordGameFeed

                        val currentTime = System.currentTimeMillis()
                        transactionCoordinator.cache("OCVGame1", "CacheDate", currentTime)

                        // the dictionary is cached as a list of word lists, not as a map
                        val dict = api4.dictionary
                        val myList1 = dict!!.values.toList()
                        val aa = api4
                        val gg = WordGameCache()
                        gg.words = aa.words
                        gg.dictionary = myList1

                        transactionCoordinator.cache("OCVGame1", "WordData", gg)
                    } catch (e: Exception) {
                    }
                }
            }
        } else {
            println("Wren Cache Used")

            viewModelScope.launch(Dispatchers.IO) {
                val aa = transactionCoordinator.load("OCVGame1", "WordData") as WordGameCache
                val aa1 = WordGameFeed()
                aa1.words = aa.words
                // rebuild the dictionary map, keyed by the word length of each list
                val aa2 = aa.dictionary!!
                val myMap1 = mutableMapOf<String, List<String>>()
                for (z in aa2) {
                    // Each list is keyed by the length of its first word, so an empty list throws
                    // and two lists whose first words share a length overwrite each other.
                    myMap1[z[0].length.toString()] = z
                }
                aa1.dictionary = myMap1


                _wordGameFeed.value = aa1 as WordGameFeed


            }
        }

    }


}
