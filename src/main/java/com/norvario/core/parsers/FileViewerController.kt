package com.norvario.core.parsers

import android.util.Pair
import com.norvario.core.R
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.features.file_gallery.FileGalleryItem
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.transactions.ReturnDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Loads the feed of a file gallery: the list of its files.
 */
class FileViewerController(private val mAct: ManifestActivity) {
    /**
     * Fetches the feed at the URL; the delegate receives its files, or the error, on the main thread.
     */
    fun download(url: String, delegate: ReturnDelegate<List<FileGalleryItem>>) {
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter<List<FileGalleryItem>>(Types.newParameterizedType(List::class.java, FileGalleryItem::class.java))
        APICoordinator.getInstance().GET(url, object : ReturnDelegate<String>() {
            override fun receive(value: String?) {
                val files = try {
                    adapter.fromJson(value ?: "")
                } catch (e: Exception) {
                    return error(e.message ?: e.toString())
                }
                mAct.runOnUiThread { delegate.receive(files) }
            }

            override fun error(error: String) {
                mAct.runOnUiThread { delegate.error(error) }
            }
        }, Pair("x-api-key", mAct.getString(R.string.aws_api_key)), ArrayList(), null)
    }
}
