/*
 * Drives the Notes screen through its menu items: add, save, edit, delete, and back out of the
 * editor and then the screen. menu() triggers a toolbar item and idles; titles() keeps only the
 * three known note titles, in screen order, so list order can be compared. The first test also
 * collects the view model's noteData flow to check each list it emits, and it relaunches to check
 * that notes are kept.
 */
package com.norvario.core.features.notes

import androidx.appcompat.widget.Toolbar
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.ManifestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private fun menu(activity: ManifestActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.action_bar).menu.performIdentifierAction(id, 0)
        TestApp.idle()
    }

    /**
     * Other texts on screen, such as labels and dates, are dropped so only note order is compared.
     */
    private fun titles(activity: ManifestActivity) = TestApp.texts(activity).filter { it in listOf("Groceries", "Call mom", "Shopping") }

    @Test
    fun notesAreAddedEditedDeletedAndKept() {
        var activity = TestApp.launch().get()
        TestApp.click(activity, "Notes")
        assertTrue("Tap 'Add' to add a new Note" in TestApp.texts(activity))
        val shown = ArrayList<List<String>>()
        // The collector runs on the main dispatcher, so each emission is recorded as the test
        // idles.
        val collecting = CoroutineScope(Dispatchers.Main).launch {
            (FragmentCoordinator.getInstance().currentFragment() as NotesFragment).vm.noteData.collect { notes -> shown.add(notes.map { it.title + it.description }) }
        }
        menu(activity, R.id.menu_add)
        menu(activity, R.id.menu_save)
        // Saving with neither title nor description is refused with a toast.
        assertEquals("Please add a title or a description to save the note", ShadowToast.getTextOfLatestToast())
        TestApp.type(activity, "Title", "Groceries")
        menu(activity, R.id.menu_save)
        // A saved note shows its edit time as month/day/year and a 12-hour clock.
        assertTrue(TestApp.texts(activity).any { it.matches(Regex("Last Edited: \\d+/\\d+/\\d{4} \\d+:\\d\\d [AP]M")) })
        menu(activity, R.id.menu_add)
        TestApp.type(activity, "Description", "Call mom")
        menu(activity, R.id.menu_save)
        // The newer note is listed first.
        assertEquals(listOf("Call mom", "Groceries"), titles(activity))

        TestApp.click(activity, "Groceries")
        TestApp.type(activity, "Title", "Shopping")
        menu(activity, R.id.menu_save)
        // Editing moves a note to the top, so the list runs by last edit, newest first.
        assertEquals(listOf("Shopping", "Call mom"), titles(activity))
        TestApp.click(activity, "Call mom")
        menu(activity, R.id.menu_delete)
        assertEquals(listOf("Shopping"), titles(activity))
        // Each save or delete emits the whole list once: empty, then one note, two, the renamed
        // pair, and one.
        assertEquals(listOf(listOf(), listOf("Groceries"), listOf("Call mom", "Groceries"), listOf("Shopping", "Call mom"), listOf("Shopping")), shown)
        // Cancelling stops the collector so it does not outlive the test.
        collecting.cancel()

        activity = TestApp.launch().get()
        TestApp.click(activity, "Notes")
        assertEquals(listOf("Shopping"), titles(activity))
    }

    @Test
    fun backLeavesTheEditorThenTheScreen() {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "Notes")
        assertEquals("Notes", activity.supportActionBar?.title.toString())
        menu(activity, R.id.menu_add)
        activity.onBackPressed()
        TestApp.idle()
        assertTrue("Tap 'Add' to add a new Note" in TestApp.texts(activity))
        // Back from the editor restores the list's menu, including Add.
        assertTrue(activity.findViewById<Toolbar>(R.id.action_bar).menu.findItem(R.id.menu_add) != null)
        menu(activity, R.id.menu_add)
        TestApp.type(activity, "Title", "Groceries")
        menu(activity, R.id.menu_save)
        TestApp.click(activity, "Groceries")
        // Back from an opened note without saving keeps it as it was.
        activity.onBackPressed()
        TestApp.idle()
        menu(activity, R.id.menu_add)
        TestApp.type(activity, "Title", "Call mom")
        menu(activity, R.id.menu_save)
        assertEquals(listOf("Call mom", "Groceries"), titles(activity))
        activity.onBackPressed()
        TestApp.idle()
        // Back from the list leaves Notes and the title returns to the app's.
        assertFalse(FragmentCoordinator.getInstance().currentFragment() is NotesFragment)
        assertEquals("Norvario City", activity.supportActionBar?.title.toString())
    }
}
