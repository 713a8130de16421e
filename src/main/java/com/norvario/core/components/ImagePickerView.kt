/*
 * Each button, when tapped, registers resultDelegate with the activity, starts the camera or
 * gallery for a result and dismisses the dialog that OCVDialog.createDialog stored in this view's
 * tag. The activity then hands every activity result to resultDelegate, which acts only on the two
 * request codes, unregisters itself and turns the answer into a URI.
 */
package com.norvario.core.components

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.LinearLayout
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.OCVImage
import com.norvario.core.transactions.ExtraLifecycleDelegate
import com.norvario.core.transactions.ReturnDelegate
import java.io.File

/**
 * Lets the user take a picture or choose one from the gallery. The picture reaches the delegate
 * as an OCVImage whose large URL is the picture's URI.
 */
class ImagePickerView(private val act: CoordinatorActivity, private val delegate: ReturnDelegate<OCVImage>) :
    LinearLayout(act) {

    private val resultDelegate = object : ExtraLifecycleDelegate {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != TransactionCoordinator.CAMERA_REQUEST && requestCode != TransactionCoordinator.GALLERY_REQUEST) return
            // Unregistered before the result code is checked, so a cancelled pick also ends the
            // listening; the activity iterates over a copy, so removing here is allowed.
            act.removeDelegate(this)
            // A cancelled pick reaches the delegate neither as receive nor as error.
            if (resultCode != Activity.RESULT_OK) return
            // The gallery answers with the picture's URI, the camera with a small bitmap kept here as a file.
            @Suppress("DEPRECATION")
            val uri = data?.data ?: (data?.extras?.get("data") as? Bitmap)?.let { save(it) }
            if (uri == null) delegate.error("No picture was taken") else delegate.receive(OCVImage(uri.toString()))
        }

        // Never claims the back press, so the activity passes it on.
        override fun onBackPressed(): Boolean = false

        override fun onPermissions(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    }

    init {
        orientation = VERTICAL
        addButton("Take a picture", Intent(MediaStore.ACTION_IMAGE_CAPTURE), TransactionCoordinator.CAMERA_REQUEST)
        addButton("Choose from gallery", Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), TransactionCoordinator.GALLERY_REQUEST)
    }

    private fun addButton(label: String, intent: Intent, requestCode: Int) {
        val button = Button(act)
        button.text = label
        button.setOnClickListener {
            act.addExtraLifecycleDelegate(resultDelegate)
            @Suppress("DEPRECATION")
            act.startActivityForResult(intent, requestCode)
            (tag as? Dialog)?.dismiss()
        }
        addView(button)
    }

    private fun save(bitmap: Bitmap): Uri {
        // The current time in milliseconds names each file in the cache directory; the bitmap is
        // written as JPEG at quality 90.
        val file = File(act.cacheDir, "picture_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }
}
