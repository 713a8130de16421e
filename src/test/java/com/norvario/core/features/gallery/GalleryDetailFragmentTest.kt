/*
 * Checks GalleryDetailFragment paging through three items by buttons and preview taps, the notes
 * field and sharing. open() builds the fragment from items, index and subtypes, shows it with
 * FragmentCoordinator and lets the main looper settle; click() and titles() act on its view.
 * titles() gives the shown title followed by the left, center and right previews, with "-" for a
 * hidden one.
 */
package com.norvario.core.features.gallery

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.GalleryItem
import com.norvario.core.models.OCVImage
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
class GalleryDetailFragmentTest {
    private val activity: ManifestActivity = TestApp.launch().get()
    /**
     * Each image URL is made from the item's title, so the shared text below can be checked by
     * title.
     */
    private val items = Vector(listOf("Lake", "Bridge", "Tower").map { GalleryItem(it, OCVImage("https://img.example/$it.png")) })

    /**
     * The items go in as a Vector and the subtypes as an ArrayList.
     */
    private fun open(index: Int, vararg subtypes: String) = GalleryDetailFragment.newInstance(
        OCVArgs(SerialPair("items", items), SerialPair("index", index), SerialPair("subtypes", arrayListOf(*subtypes))), activity
    ).also { FragmentCoordinator.getInstance().newFragment(it); TestApp.idle() }

    /**
     * Idling after each click lets the screen redraw before it is read.
     */
    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        TestApp.idle()
    }

    /** The titles of the image shown and of the left, center and right previews ("-" when hidden). */
    private fun View.titles() = listOf(findViewById<TextView>(R.id.gallery_detail_title).text.toString()) +
        listOf(R.id.gallery_preview_left, R.id.gallery_preview_center, R.id.gallery_preview_right).map { id ->
            findViewById<View>(id).takeIf { it.visibility == View.VISIBLE }?.findViewById<TextView>(R.id.gallery_title)?.text?.toString() ?: "-"
        }

    @Test
    fun movesThroughTheItemsAndSharesTheOneShown() {
        val screen = open(1, "notes").view!!
        // Index 1 shows Bridge, with the previous item on the left, itself in the center and the
        // next on the right.
        assertEquals(listOf("Bridge", "Lake", "Bridge", "Tower"), screen.titles())
        val notes = screen.findViewById<EditText>(R.id.notes_edit_text)
        assertEquals(View.VISIBLE, notes.visibility)

        notes.setText("nice view")
        screen.click(R.id.gallery_detail_right)
        // At the last item the right preview is hidden.
        assertEquals(listOf("Tower", "Bridge", "Tower", "-"), screen.titles())
        // Moving to another item clears the notes typed for the last one.
        assertEquals("", notes.text.toString())
        screen.click(R.id.gallery_detail_right)
        // Right on the last item stays there; there is no wrap to the first.
        assertEquals("Tower", screen.titles()[0])

        // Tapping a preview's image jumps straight to that item.
        screen.findViewById<View>(R.id.gallery_preview_left).click(R.id.gallery_image)
        assertEquals("Bridge", screen.titles()[0])
        screen.click(R.id.gallery_detail_left)
        // At the first item the left preview is hidden.
        assertEquals(listOf("Lake", "-", "Lake", "Bridge"), screen.titles())
        screen.click(R.id.gallery_detail_left)
        // Left on the first item stays there.
        assertEquals("Lake", screen.titles()[0])

        activity.findViewById<Toolbar>(R.id.action_bar).menu.performIdentifierAction(R.id.menu_share, 0)
        // Sharing starts a chooser that wraps the real intent in EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Lake", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://img.example/Lake.png", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun hidesTheNotesWithoutTheSubtypeAndLeavesForAnIndexOutOfRange() {
        // Without the "notes" subtype the notes field is GONE.
        assertEquals(View.GONE, open(0).view!!.findViewById<View>(R.id.notes_edit_text).visibility)
        // Index 3 is past the three items, so the fragment is not left added.
        assertFalse(open(3).isAdded)
    }
}
