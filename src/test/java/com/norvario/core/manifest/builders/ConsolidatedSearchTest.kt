/*
 * Checks the search panel that ConsolidatedSearchBuilder.show builds over a list of items. Typing
 * narrows the list, titles show in upper case, and an item without a title hides its icon. Tapping
 * a row removes the panel and opens that item as a page. The test works on the panel's
 * RecyclerView rows and their view holders.
 */
package com.norvario.core.manifest.builders

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.page.PageFragment
import com.norvario.core.models.OCVItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsolidatedSearchTest {
    @Test
    fun searchNarrowsTheResultsAndOpensAResultsPage() {
        val activity = TestApp.launch().get()
        val adapter = ConsolidatedSearchBuilder(activity).show(listOf(OCVItem("Parks", "Green spaces"),
            OCVItem("Library", "Books and PARKING passes"), OCVItem("", "Road work notice")))
        val results = adapter.group.findViewById<RecyclerView>(R.id.foobar_results)
        val search = adapter.group.findViewById<EditText>(R.id.foobar_search)
        search.setText("park")
        TestApp.idle()
        // There are two matches: Parks by its title and Library by "PARKING" in its description.
        // So matching ignores case and looks at descriptions as well.
        assertEquals(2, results.childCount)
        // Clearing the search brings every item back, in the order given to show.
        search.setText("")
        TestApp.idle()
        val rows = (0 until results.childCount).map { results.getChildViewHolder(results.getChildAt(it)) as ConsolidatedSearchBuilder.SearchViewHolder }
        assertEquals(listOf("PARKS", "LIBRARY", ""), rows.map { it.title.text.toString() })
        // Only the item with an empty title has its icon gone.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), rows.map { it.iv.visibility })

        rows[0].itemView.performClick()
        TestApp.idle()
        // Tapping a row detaches the panel from its parent before the page is shown.
        assertNull(adapter.group.parent)
        val page = FragmentCoordinator.getInstance().currentFragment() as PageFragment
        assertEquals("Parks", page.requireView().findViewById<TextView>(R.id.page_title).text)
        assertEquals("Green spaces", page.requireView().findViewById<TextView>(R.id.page_description).text)
        // Pops the page and idles, so the pop finishes before the test ends.
        FragmentCoordinator.getInstance().popBackStack()
        TestApp.idle()
    }
}
