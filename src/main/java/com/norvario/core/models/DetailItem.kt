package com.norvario.core.models

import java.io.Serializable

/**
 * A row of an event's details: name holds the label shown and the number, address or link it
 * opens; value holds a header's text, a Twitter handle or a Facebook link.
 */
data class DetailItem(
    val type: DetailType,
    val name: Pair<String?, String?>? = null,
    val value: String? = null
) : Serializable {
    enum class DetailType { PHONE, EMAIL, LINK, TWITTER, FACEBOOK, HEADER }
}
