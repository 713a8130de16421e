/*
 * One gallery entry read from JSON by Moshi; only viewed is mutable, defaults to false and has no
 * @Json name.
 */
package com.norvario.core.features.file_gallery

import com.squareup.moshi.Json
import java.io.Serializable

data class FileGalleryItem(
    @Json(name="title") val title: String,
    @Json(name="date") val date: FileGalleryObject,
    @Json(name="type") val type: String,
    var viewed: Boolean = false,
    @Json(name="url") val url: String
) : Serializable
