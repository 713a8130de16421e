package com.norvario.core.models

/**
 * A contacts feed: its entries by section.
 */
data class ContactsFeed(val entries: Map<String, List<ContactEntry>>)
