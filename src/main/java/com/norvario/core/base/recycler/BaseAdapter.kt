package com.norvario.core.base.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.base.CoordinatorActivity
import java.util.Vector

/**
 * A list of the items in the RecyclerView, one row of the layout each, bound through onBind;
 * filter narrows it to the items that inFilter accepts.
 */
abstract class BaseAdapter<VH : RecyclerView.ViewHolder, T>(
    val act: CoordinatorActivity,
    rv: RecyclerView,
    val list: Vector<T>,
    val layout: Int
) : RecyclerView.Adapter<VH>() {
    private var shown: List<T> = list

    init {
        rv.layoutManager = LinearLayoutManager(act)
        rv.adapter = this
    }

    abstract fun instantiateViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun onBind(holder: VH, item: T, position: Int)

    abstract fun inFilter(item: T, filter: String): Boolean

    /** A new row of the layout. */
    fun getView(parent: ViewGroup): View = LayoutInflater.from(act).inflate(layout, parent, false)

    /** Shows only the items that inFilter accepts for the text. */
    fun filter(text: String) {
        shown = list.filter { inFilter(it, text) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = instantiateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = onBind(holder, shown[position], position)

    override fun getItemCount(): Int = shown.size
}
