/*
 * Shows search results as a RecyclerView list. Each row shows the item's title in upper case and
 * hides its icon when the title is empty. Tapping a row first clicks a cancel view in the
 * enclosing group, then pushes a page fragment for that item. Filtering keeps items whose title or
 * description contains the query, ignoring case.
 */
package com.norvario.core.manifest.builders

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.features.page.PageFragment
import com.norvario.core.models.OCVItem
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.util.Vector

class ConsolidatedSearchAdapter(
    rv: RecyclerView,
    list: Vector<OCVItem>,
    val group: ViewGroup,
    val builder: ConsolidatedSearchBuilder,
    act: CoordinatorActivity, lay: Int
) : BaseAdapter<ConsolidatedSearchBuilder.SearchViewHolder, OCVItem>(
    act, rv, list, lay
) {

    override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): ConsolidatedSearchBuilder.SearchViewHolder {
        return ConsolidatedSearchBuilder.SearchViewHolder(getView(parent))
    }

    override fun onBind(holder: ConsolidatedSearchBuilder.SearchViewHolder, item: OCVItem, position: Int) {
        // Only the displayed text is upper-cased; the item keeps its original title, which is what
        // filtering and the page arguments use.
        holder.title.text = item.title.uppercase()
        with(holder.iv) {
            if (item.title.isNotEmpty())
                visibility = View.VISIBLE
            else
                visibility = View.GONE
        }

        with (holder.itemView) {
            setOnClickListener {
                // The cancel view's click handler runs before the new fragment is requested.
                group.findViewById<View>(R.id.foobar_cancel).callOnClick()
               FragmentCoordinator.getInstance().newFragment(
                   PageFragment.newInstance(
                       OCVArgs(
                           SerialPair("title",item.title), SerialPair("item",item)
                       ), builder.mAct
                   )
               )
            }
        }
    }

    override fun inFilter(item: OCVItem, filter: String): Boolean {
        // Both sides are lower-cased, so "Park" matches "City parks". An empty filter matches
        // every item.
        return item.title.lowercase().contains(filter.lowercase()) || item.description.lowercase().contains(filter.lowercase())

    }
}
