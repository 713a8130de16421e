package com.norvario.core.manifest.runners

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.norvario.core.R

class ManifestResourceRunner(private val context: Context) {
    /**
     * The drawable that a feature's image names, or the plain menu icon when there is none.
     */
    fun getMenuIcon(name: String?): Drawable {
        val id = name?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
        return ContextCompat.getDrawable(context, if (id != 0) id else R.drawable.menu_icon)!!
    }
}
