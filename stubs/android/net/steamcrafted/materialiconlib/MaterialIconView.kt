// Stand-in for net.steamcrafted:materialiconlib's MaterialIconView, which no registry here serves:
// a view that draws its icon as a plain placeholder shape, one per icon value (a filled circle
// before any icon is set), in its colour.
package net.steamcrafted.materialiconlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue

class MaterialIconView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private var icon: IconValue? = null

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setIcon(icon: IconValue) {
        this.icon = icon
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = minOf(w, h) / 2
        when (icon) {
            IconValue.EMAIL -> canvas.drawRect(0f, h / 4, w, h * 3 / 4, paint)
            IconValue.WEB -> canvas.drawPath(Path().apply { moveTo(w / 2, 0f); lineTo(w, h / 2); lineTo(w / 2, h); lineTo(0f, h / 2); close() }, paint)
            IconValue.TWITTER -> canvas.drawPath(Path().apply { moveTo(w / 2, 0f); lineTo(w, h); lineTo(0f, h); close() }, paint)
            IconValue.FACEBOOK -> canvas.drawRect(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r, paint)
            IconValue.PHONE -> canvas.drawRoundRect(w / 2 - r / 2, 0f, w / 2 + r / 2, h, r / 4, r / 4, paint)
            null -> canvas.drawCircle(w / 2, h / 2, r, paint)
        }
    }
}
