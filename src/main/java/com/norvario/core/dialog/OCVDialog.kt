package com.norvario.core.dialog

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity

object OCVDialog {
    /**
     * Shows the view under the title. The dialog is kept in the view's tag, so the view can close it.
     */
    @JvmStatic
    fun createDialog(act: CoordinatorActivity, title: String, view: View): Dialog =
        AlertDialog.Builder(act, R.style.OCVAlertDialog)
            .setTitle(title)
            .setView(view)
            .setNegativeButton("Cancel", null)
            .show()
            .also { view.tag = it }

    /**
     * Shows the image at the URL.
     */
    @JvmStatic
    fun createImageDialog(act: CoordinatorActivity, url: String?): Dialog {
        val image = ImageView(act)
        image.adjustViewBounds = true
        Glide.with(act).load(url).into(image)
        return AlertDialog.Builder(act, R.style.OCVAlertDialog)
            .setView(image)
            .setPositiveButton("Close", null)
            .show()
    }
}
