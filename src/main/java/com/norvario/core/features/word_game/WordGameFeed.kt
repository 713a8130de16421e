package com.norvario.core.features.word_game

import java.io.Serializable

/**
 * A word game: its words and its dictionary of word lists, keyed by word length.
 */
class WordGameFeed {
    var words: List<String>? = null
    var dictionary: Map<String, List<String>>? = null
}

/**
 * The cached copy of a word game, with the dictionary's word lists only.
 */
class WordGameCache : Serializable {
    var words: List<String>? = null
    var dictionary: List<List<String>>? = null
}
