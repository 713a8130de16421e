/*
 * Holds the notes list and the text being edited, and persists every change through
 * TransactionCoordinator. The list is loaded once from the "NotesII"/"MyNotes" entry at
 * construction. After each save or delete, the whole list is cached back under the same keys. The
 * input fields are cleared after each save or delete.
 */
package com.norvario.core.features.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.base.coordinators.TransactionCoordinator
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotesViewModel : ViewModel() {
    private val _noteData = MutableStateFlow<MutableList<NoteDataItem>>(ArrayList())

    val titleText = mutableStateOf("")
    val descText = mutableStateOf("")
    val editingCard = mutableStateOf<NoteDataItem?>(null)

    val noteData: StateFlow<MutableList<NoteDataItem>> = _noteData.asStateFlow()

    /**
     * If load returns null, the list stays empty; otherwise it is copied into a mutable list.
     */
    init {
        (TransactionCoordinator.getInstance().load("NotesII", "MyNotes") as List<NoteDataItem>?)?.let {
            this._noteData.value = it.toMutableList()
        }
    }

    fun saveNote() {
        // Removing the edited note before inserting means an edit moves it to the top instead of
        // leaving a duplicate. Each change makes a new list, so the flow emits it.
        if (editingCard.value != null) _noteData.value = _noteData.value.toMutableList().apply { remove(editingCard.value) }

        _noteData.value = _noteData.value.toMutableList().apply { add(0, NoteDataItem(titleText.value, descText.value, getCurrentTime())) }
        titleText.value = ""
        descText.value = ""
        cacheNotes()
    }

    /**
     * This removes the first element equal to editingCard. When editingCard is null, nothing
     * matches and the list keeps its contents.
     */
    fun deleteNote() {
        _noteData.value = _noteData.value.toMutableList().apply { remove(editingCard.value) }
        titleText.value = ""
        descText.value = ""
        cacheNotes()
    }

    private fun cacheNotes() {
        TransactionCoordinator.getInstance().cache("NotesII", "MyNotes", noteData.value)
    }

    /**
     * The pattern gives the month and day without zero padding, a four-digit year, and a 12-hour
     * time with an AM/PM marker. It uses the default locale and time zone.
     */
    fun getCurrentTime() =
        SimpleDateFormat("M/d/yyyy h:mm a").format(Date())
}
