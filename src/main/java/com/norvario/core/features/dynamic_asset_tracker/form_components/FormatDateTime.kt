package com.norvario.core.features.dynamic_asset_tracker.form_components

import androidx.compose.runtime.MutableState

/**
 * The answer of a date and time item: the picked date and time joined by a space, so that the
 * item finds the date before the first space and the time after it.
 */
fun formatDateTime(date: MutableState<String>, time: MutableState<String>): String = "${date.value} ${time.value}"
