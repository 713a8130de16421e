package com.norvario.core.manifest.builders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.models.OCVItem
import java.util.Vector

/**
 * The search over the app's content: an overlay with a search field, its results and a cancel
 * button that closes it.
 */
class ConsolidatedSearchBuilder(val mAct: CoordinatorActivity) {
    /** A row of the results: the item's title and its icon. */
    class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.search_row_title)
        val iv: ImageView = view.findViewById(R.id.search_row_icon)
    }

    /**
     * Shows the overlay over the screen with the items as its results, which the search field
     * narrows as the user types.
     */
    fun show(items: List<OCVItem>): ConsolidatedSearchAdapter {
        val content = mAct.findViewById<ViewGroup>(android.R.id.content)
        val group = LayoutInflater.from(mAct).inflate(R.layout.consolidated_search, content, false) as ViewGroup
        content.addView(group)
        group.findViewById<View>(R.id.foobar_cancel).setOnClickListener { content.removeView(group) }
        val adapter = ConsolidatedSearchAdapter(group.findViewById(R.id.foobar_results), Vector(items), group, this, mAct, R.layout.search_row)
        group.findViewById<EditText>(R.id.foobar_search).doAfterTextChanged { adapter.filter(it.toString()) }
        return adapter
    }
}
