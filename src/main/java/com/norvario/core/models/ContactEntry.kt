/*
 * One contact of a contacts feed: only id is required, and each other field defaults to null when
 * absent.
 */
package com.norvario.core.models

import java.io.Serializable

data class ContactEntry(
    val id: String,
    val title: String? = null,
    val phone: String? = null,
    val secondary: String? = null,
    val email: String? = null,
    val address: String? = null,
    val website: String? = null,
    val jobTitle: String? = null,
    val image: OCVImage? = null
) : Serializable
