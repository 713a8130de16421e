package com.norvario.core.features.file_gallery

import java.io.Serializable

/**
 * The date of a file as the feed gives it, in seconds since the epoch.
 */
data class FileGalleryObject(val sec: Long) : Serializable
