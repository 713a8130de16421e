package com.norvario.core.features.notes

import java.io.Serializable

/**
 * One saved note; the whole list of them is stored in the cache.
 */
data class NoteDataItem(val title: String, val description: String, val editedTime: String) : Serializable
