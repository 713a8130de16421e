package com.norvario.core.features.qr_code_dynamic

import java.io.Serializable

/** One field of a QR profile: the field's title and its answer. */
data class QRCodeSavedFormItemValue(val key: String, val value: String?) : Serializable
