// Stand-in for net.steamcrafted:materialiconlib's MaterialMenuInflater, which no registry here
// serves: it inflates a menu resource into the Menu and tints the items' icons with its colour.
package net.steamcrafted.materialiconlib

import android.content.Context
import android.view.Menu
import androidx.appcompat.view.SupportMenuInflater

class MaterialMenuInflater private constructor(private val context: Context?) {
    private var color = 0

    companion object {
        @JvmStatic
        fun with(context: Context?) = MaterialMenuInflater(context)
    }

    fun setDefaultColor(color: Int): MaterialMenuInflater = apply { this.color = color }

    fun inflate(menuRes: Int, menu: Menu) {
        SupportMenuInflater(context!!).inflate(menuRes, menu)
        for (i in 0 until menu.size()) menu.getItem(i).icon?.mutate()?.setTint(color)
    }
}
