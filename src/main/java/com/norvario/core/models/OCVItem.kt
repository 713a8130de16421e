package com.norvario.core.models

import java.io.Serializable

/**
 * An item of the app's content, such as a search result: its title and description.
 */
data class OCVItem(val title: String, val description: String) : Serializable
