package com.norvario.core.models

import java.io.Serializable

/** An image of a gallery, with its title. */
data class GalleryItem(val title: String? = null, val image: OCVImage? = null) : Serializable
