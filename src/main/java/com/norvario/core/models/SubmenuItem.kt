package com.norvario.core.models

/**
 * An item of a submenu that plays a video, by the video's URL.
 */
data class SubmenuItem(val url: String?)
