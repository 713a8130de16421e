package com.norvario.core.models

/**
 * One field of a form feed: its input type (0 text, 1 text area, 2 time, 3 date, 4 dropdown,
 * 7 date and time, 8 checkbox...), its title, and for a dropdown its options.
 * A field is required unless optional is 1; a dropdown takes several options when multi is 1.
 */
data class FormItem(
    val type: Int,
    val title: String,
    val optional: Int? = null,
    val multi: Int? = null,
    val options: List<String> = emptyList()
)

/** A form feed, as the backend serves it: its sections of fields. */
data class FormFeed(val sections: List<FormSection>?)

data class FormSection(val fields: List<FormItem>)
