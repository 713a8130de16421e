package com.norvario.core.models

import java.io.Serializable

/**
 * An image, by the URL of its large form.
 */
data class OCVImage(val large: String? = null) : Serializable
