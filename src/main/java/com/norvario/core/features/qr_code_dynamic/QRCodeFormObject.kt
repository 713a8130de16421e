/*
 * Pairs a FormItem with a mutable String state holder in a Serializable data class.
 */
package com.norvario.core.features.qr_code_dynamic

import androidx.compose.runtime.MutableState
import com.norvario.core.models.FormItem
import java.io.Serializable

data class QRCodeFormObject(val formItem: FormItem,
                            val stringValue: MutableState<String>) : Serializable
