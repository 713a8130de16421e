/*
 * Loads gallery items from feedURL and copies each item's viewed flag from a cache kept under that
 * URL. It exposes the list as a StateFlow, alongside Compose state for the spinner, the selected
 * item and an image dialog. A card tap marks its item viewed and caches the whole list. It then
 * either shows the image dialog or calls openFile, which needs selectedFile set first.
 */
package com.norvario.core.features.file_gallery

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.parsers.FileViewerController
import com.norvario.core.transactions.ReturnDelegate
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FileGalleryViewModel(
    val mAct: ManifestActivity,
    val feedURL: String,
    val subtypes: ArrayList<String>
): ViewModel()  {
    val imageDialogVisible = mutableStateOf(false)
    val selectedFile: MutableState<FileGalleryItem?> = mutableStateOf(null)

    private val _fileFeed = MutableStateFlow(emptyList<FileGalleryItem>())
    val fileGalleryFeed: StateFlow<List<FileGalleryItem>>
        get() = _fileFeed

    val isRefreshing = mutableStateOf(false)

    init {
        refresh(false)
    }

    /**
     * showLoading only raises isRefreshing; both callbacks lower it again, whether the download
     * succeeds or fails.
     */
    fun refresh(showLoading: Boolean) {
        if (showLoading) isRefreshing.value = true

        viewModelScope.launch {

            FileViewerController(mAct).download(feedURL, object : ReturnDelegate<List<FileGalleryItem>>() {
                override fun receive(value: List<FileGalleryItem>?) {
                    // A null list goes to this object's own error override, which shows the cache
                    // message and clears isRefreshing, so the old feed stays in place.
                    if (value == null) {
                        error("No content")
                        Log.d("ERROR", "build() - receive: No content")
                        return
                    }

                    _fileFeed.value = value

                    // Carry over the "viewed" flags from the cached copy of this feed
                    val savedData = TransactionCoordinator.getInstance().load("PDFViewer", feedURL) as List<FileGalleryItem>? ?: emptyList()
                    // Items match by title. If cached titles repeat, the first one wins, and
                    // unmatched items keep the viewed value they arrived with.
                    for (file in _fileFeed.value) {
                        val cached = savedData.firstOrNull { it.title == file.title }
                        if (cached != null) file.viewed = cached.viewed
                    }

                    // A feed of exactly one item skips the list and opens that file straight away.
                    if (_fileFeed.value.size == 1) {
                        selectedFile.value = _fileFeed.value[0]
                        openFile()
                    }

                    viewModelScope.launch {
                        isRefreshing.value = false
                    }
                }

                // If showCacheMessage throws, a retry snackbar is shown and the message is logged
                // instead.
                override fun error(value: String?) {
                    try {
                        mAct.showCacheMessage()
                    } catch (e: Exception) {
                        mAct.displaySnackbar("There was an error loading the content. Would you like to retry?", null)
                        OCVLog.e("OCV - Critical Error", value)
                    }

                    viewModelScope.launch {
                        isRefreshing.value = false
                    }
                }
            })
        }
    }

    /**
     * fileCheckBox is the card's own state, set directly so the card updates at once; the whole
     * feed is then cached with the new flag.
     */
    fun onCardClicked(fileCheckBox: MutableState<Boolean>, fileGalleryItem: FileGalleryItem) {
        fileCheckBox.value = true
        fileGalleryItem.viewed = true
        cacheFiles()

        this.selectedFile.value = fileGalleryItem

        // The type match is exact and case-sensitive, so "JPG" or "gif" go to openFile; the
        // "external" subtype sends images there too.
        if (listOf("jpg", "jpeg", "png").contains(fileGalleryItem.type) && !subtypes.contains("external")) {
            this.imageDialogVisible.value = true
        } else {
            openFile()
        }
    }

    /**
     * With the "external" subtype, every file goes to the external viewer link. Otherwise, any
     * exception from building or launching the view intent, such as no app to handle it, falls
     * back to that same link.
     */
    fun openFile() {
        if (subtypes.contains("external")) {
            TransactionCoordinator.getInstance().openLink("https://docs.google.com/gview?url=${Uri.encode(this.selectedFile.value!!.url)}")
        } else {
            try {
                val url = Uri.parse(this.selectedFile.value!!.url)
                val extension = MimeTypeMap.getFileExtensionFromUrl(url.toString())
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(url, mimeType)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ContextCompat.startActivity(mAct, intent, null)
            } catch (e: Exception) {
                TransactionCoordinator.getInstance().openLink("https://docs.google.com/gview?url=${Uri.encode(this.selectedFile.value!!.url)}")
            }
        }
    }
    private fun cacheFiles() {
        TransactionCoordinator.getInstance().cache("PDFViewer", feedURL, _fileFeed.value)
    }
    /**
     * Example: 1700000000 seconds becomes 1700000000000 ms, a date in 2023, and is formatted as
     * is. Given 1700000000000 already in ms, the multiplied date lands over fifty thousand years
     * ahead. Date.year, counted from 1900, then passes 10000, so the raw value is used instead.
     */
    fun epochToFormattedDateTime(epoch: Long): String {
        val dateFormat = SimpleDateFormat("MMMM d, yyyy 'at' h:mm a", Locale.ENGLISH)
        val date = Date(epoch * 1000) // Multiply by 1000 to convert seconds to milliseconds

        // An implausibly far year means the epoch was already in milliseconds
        return dateFormat.format(if (date.year >= 10000) Date(epoch) else date)
    }
}
