package com.norvario.core.features.qr_code_dynamic

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.R
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.dynamic_asset_tracker.form_components.formatDateTime
import com.norvario.core.models.FormItem
import java.util.Calendar
import java.util.Date

/**
 * This function is responsible for rendering a single dynamic form item.
 * Items of type 5, 6 and 10 are not rendered.
 *
 * This composable is wrapped in a `Column` which takes up the full width of the parent.
 * A different composable is rendered based on the form item type which is
 * represented by a integer. The form types are:
 *
 * - Type 0: A text field
 * - Type 1: A text area
 * - Type 2: A time picker
 * - Type 3: A date picker
 * - Type 4: A dropdown menu
 * - Type 7: A date and time picker
 * - Type 8: A checkbox
 *
 *
 * @param formItem The `FormItem` data class that describes the form item to be displayed.
 * @param response The response for the current form item
 * @see QRDynamicTextFieldFormItem
 * @see QRDynamicTextAreaFormItem
 * @see QRDynamicTimePickerFormItem
 * @see QRDynamicDateFormItem
 * @see QRDynamicDateTimeFormItem
 * @see QRDynamicDropdownFormItem
 * @see QRDynamicBoolFormItem
 * @see BasicSpacer
 */

@Composable
fun QRDynamicFormItem(formItem: FormItem, response: MutableState<String>) {
    // Excluded types return before the Column, so they get no spacer either. Types not listed
    // below still render an empty Column followed by the spacer.
    val itemsToExclude = listOf(5, 6, 10)
    if (formItem.type in itemsToExclude) return

    // The title becomes the description of the whole item. mergeDescendants is false, so the child
    // title and input stay separately focusable.
    Column(
        modifier = Modifier
            .semantics(mergeDescendants = false) { contentDescription = formItem.title }
            .fillMaxWidth()
    ) {
        // Each branch writes its answer as text into the shared response state.
        when (formItem.type) {
            0 -> QRDynamicTextFieldFormItem(formItem, response)
            1 -> QRDynamicTextAreaFormItem(formItem, response)
            2 -> QRDynamicTimePickerFormItem(formItem, response)
            3 -> QRDynamicDateFormItem(formItem, response)
            4 -> QRDynamicDropdownFormItem(formItem, response)
            7 -> QRDynamicDateTimeFormItem(formItem, response)
            8 -> QRDynamicBoolFormItem(formItem, response)
        }
        BasicSpacer()
    }
}


/**
 * This function is responsible for rendering a form item in form of a text field.
 * The formItem object contains information about the field.
 * The only thing that is done in the function on update to the response is obtaining it.
 *
 * Extra things done are
 * - Having a `ImeAction.Done` to close the keyboard
 * - Having the background of the response field as the `MaterialTheme.colors.onPrimary`
 *
 * @param formItem A non-null variable that contains information about
 * the current field.
 * @param response A non-null mutable variable that will contain the text current the user
 * has typed in the text box.
 * @see Row
 * @see Text
 * @see TextField
 */
@Composable
fun QRDynamicTextFieldFormItem(formItem: FormItem, response: MutableState<String>) {
    // Can be null when no software keyboard controller is available, hence the safe call on Done.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Render composable
    Row(
        modifier = Modifier.padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes one third of the row width and the input the remaining two thirds.
        Text(
            text = "${formItem.title}:",
            modifier = Modifier
                .weight(0.33f)
                .semantics(mergeDescendants = false) { heading() }
        )

        // Component to enter response
        TextField(
            value = response.value,
            onValueChange = { response.value = it },
            modifier = Modifier
                .weight(0.67f)
                .padding(horizontal = 10.dp),
            placeholder = { Text(text = "Enter text") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                keyboardController?.hide()
            }),
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = MaterialTheme.colors.onPrimary
            )
        )
    }
}

/**
 * This function is responsible for rendering a form item in form of a text
 * area composable.
 * The formItem object contains information about the field.
 * The only thing that is done in the function on update to the response is obtaining it.
 *
 * Extra things done are:
 * - Text area having a maximum of 20 lines
 * - Having a `ImeAction.Done` to close the keyboard
 * - Having the background of the response field as the `MaterialTheme.colors.onPrimary`
 *
 * @param formItem A non-null variable that contains information about
 * the current field.
 * @param response A non-null mutable variable that will contain the text current the user
 * has typed in the text box.
 * @see Row
 * @see Text
 * @see TextField
 */
@Composable
fun QRDynamicTextAreaFormItem(formItem: FormItem, response: MutableState<String>) {
    val keyboardController = LocalSoftwareKeyboardController.current

    // Render composable
    Row(
        modifier = Modifier.padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "${formItem.title}:",
            modifier = Modifier
                .weight(0.33f)
                .semantics(mergeDescendants = false) { heading() }
        )

        // Component to enter response
        TextField(
            value = response.value,
            onValueChange = { response.value = it },
            modifier = Modifier
                .weight(0.67f)
                .height(120.dp)
                .padding(horizontal = 10.dp),
            placeholder = { Text(text = "Enter text") },
            maxLines = 20,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                keyboardController?.hide()
            }),
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = MaterialTheme.colors.onPrimary
            )
        )
    }
}

/**
 * This function is responsible for rendering a form item in form of a time picker.
 * The formItem object contains information about the field.
 * The only thing that is done in the function on update to the response is obtaining it.
 * The default time is the current time it is opened at.
 *
 * @param formItem A non-null variable that contains information about
 * the current field.
 * @param response A non-null mutable variable that will contain the time that the
 * user has currently selected.
 * @see Row
 * @see Text
 * @see Card
 * @see TimePickerDialog
 */
@Composable
fun QRDynamicTimePickerFormItem(formItem: FormItem, response: MutableState<String>) {
    // Render composable
    Row(
        modifier = Modifier.padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Render title
        Text(
            text = "${formItem.title}:",
            modifier = Modifier
                .weight(0.33f)
                .semantics(mergeDescendants = false) { heading() }
        )

        /** Open the time picker when the user taps on the composable and closes
         * immediately when the user hits the x/minimizes the pop-up.
         */
        val context = LocalContext.current
        // The dialog and this Calendar are rebuilt on every recomposition. The picker therefore
        // opens at the clock time of the latest recomposition, not at the previously chosen value.
        val today = Calendar.getInstance()

        // Set the time to current
        today.time = Date()

        // Create a time picker starting at the current time
        val timePickerDialog = TimePickerDialog(
            context,
            { _, hour, minute ->
                // Having a value to display
                val time = when {
                    // Converts the 24-hour value from the dialog into a 12-hour clock. Hour 0
                    // becomes 12 am, hour 12 stays 12 pm, and hour 13 becomes 1 pm. So 13:05 is
                    // stored as "01:05 pm" and 0:30 as "12:30 am".
                    hour > 12 -> Pair(hour - 12, "pm")
                    hour == 12 -> Pair(hour, "pm")
                    hour == 0 -> Pair(12, "am")
                    else -> Pair(hour, "am")
                }
                response.value = String.format("%02d:%02d", time.first, minute) + " " + time.second
            },
            today.get(Calendar.HOUR_OF_DAY),
            today.get(Calendar.MINUTE),
            false
        )
        // Must run before show() so the listener is in place when the dialog first appears.
        setColorForDialog(dialog = timePickerDialog)

        // Component to obtain user response and display their time
        Card(
            modifier = Modifier
                .height(50.dp)
                .weight(0.67f)
                .padding(horizontal = 10.dp)
                .clickable {
                    // When the user clicks on this Composable, the time picker will open
                    timePickerDialog.show()
                }
        ) {
            // An empty response shows no text, but the card stays clickable so the picker can
            // still be opened.
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = response.value,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * This function is responsible for rendering a form item in form of an
 * android date picker.
 * Opens the android dialog date picker when form item is pressed, and
 * upon selection of a date, the response will be formatted as d/m/y.
 * The current date at rendering is the date that the dialog will be opened to.
 * However the date is changeable.
 *
 * Works:
 * - Will place the title to the left of the item
 *
 * @param formItem A non-null variable that contains information about
 * the current field.
 * @param response A non-null mutable variable that will contain the date that the
 * user has currently selected. The value is formatted as d/m/y.
 * @see Row
 * @see Text
 * @see Card
 * @see DatePickerDialog
 */
@Composable
fun QRDynamicDateFormItem(formItem: FormItem, response: MutableState<String>) {
    // Open the date picker when the user taps on the composable and closes
    // immediately when the user hits the x.
    val context = LocalContext.current

    // Render composable
    Row(
        modifier = Modifier.padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Render title
        androidx.compose.material.Text(
            text = "${formItem.title}:",
            modifier = Modifier
                .weight(0.33f)
                .semantics(mergeDescendants = false) { heading() }
        )

        val startTime = Calendar.getInstance()

        // Set the start time to the current day
        startTime.time = Date()

        // Only the date pickers receive an explicit theme. The time pickers use the context's
        // default dialog theme.
        val theme = R.style.Theme_AppCompat_DayNight_Dialog_Alert

        // Create a datePicker instance
        val datePicker = DatePickerDialog(
            context,
            theme,
            { _, year, month, day ->
                val date = "$day/${month + 1}/$year"
                // The dialog reports the month zero-based, hence the +1 above. The value is
                // day/month/year without zero padding, so day 5 with month index 2 becomes
                // "5/3/<year>".
                response.value = date
            },
            startTime.get(Calendar.YEAR),
            startTime.get(Calendar.MONTH),
            startTime.get(Calendar.DAY_OF_MONTH)
        )

        setColorForDialog(dialog = datePicker)

        // Component for user to click on to obtain their date and display
        // the date that they have selected.
        Card(
            modifier = Modifier
                .height(65.dp)
                .weight(0.67f)
                .padding(horizontal = 10.dp)
                .clickable {
                    // When user clicks on composable, the date picker will open
                    datePicker.show()
                }
        ) {
            Box(
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = response.value,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Renders a date and a time picker side by side below the title. The picked date
 * (m/d/y) and time are combined into the response via `formatDateTime`.
 */
@Composable
fun QRDynamicDateTimeFormItem(formItem: FormItem, response: MutableState<String>) {
    val context = LocalContext.current
    Text(
        text = "${formItem.title}:",
        modifier = Modifier
            .padding(start = 10.dp)
            .semantics(mergeDescendants = false) { heading() }
    )
    BasicSpacer(3)
    val startTime = Calendar.getInstance()
    startTime.time = Date()
    // mDate and mTime are remembered so a date picked earlier is still there when the time is
    // picked later, and the reverse. Both start from an existing "date time" response, so
    // picking one half keeps the other.
    val mDate = remember {
        mutableStateOf(response.value.substringBefore(" "))
    }
    val mTime = remember {
        mutableStateOf(response.value.substringAfter(" ", ""))
    }

    val theme = R.style.Theme_AppCompat_DayNight_Dialog_Alert
    // Rebuilt on each recomposition, starting at the current date rather than at the last picked
    // one.
    val dateDialog = DatePickerDialog(
        context,
        theme,
        { _, year, month, day ->
            mDate.value = "${month + 1}/$day/$year"
            // The month arrives zero-based, so mDate is month/day/year. For example, day 5 with
            // month index 2 gives "3/5/<year>". This is the opposite order to the plain date item,
            // which stores day/month/year.
            response.value = formatDateTime(mDate, mTime)
        }, startTime.get(Calendar.YEAR),
        startTime.get(Calendar.MONTH),
        startTime.get(Calendar.DAY_OF_MONTH)
    )
    setColorForDialog(dateDialog)
    // Resets the Calendar to the current moment before the time dialog reads its starting hour and
    // minute.
    startTime.time = Date()
    val timeDialog = TimePickerDialog(
        context,
        { _, hour, minute ->
            // Having a value to display
            val time = when {
                // Same 12-hour conversion as the plain time item: hour 0 gives "12:xx am", hour 12
                // gives "12:xx pm", and hour 15 gives "03:xx pm".
                hour > 12 -> Pair(hour - 12, "pm")
                hour == 12 -> Pair(hour, "pm")
                hour == 0 -> Pair(12, "am")
                else -> Pair(hour, "am")
            }
            mTime.value = String.format("%02d:%02d", time.first, minute) + " " + time.second
            response.value = formatDateTime(mDate, mTime)
        },
        startTime.get(Calendar.HOUR_OF_DAY),
        startTime.get(Calendar.MINUTE),
        false
    )

    setColorForDialog(timeDialog)
    Row(
        modifier = Modifier
            .height(50.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Card(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 10.dp)
                .clickable {
                    dateDialog.show()
                }
                .then(Modifier.weight(1f, true))
        ) {
            Box(
                contentAlignment = Alignment.Center,
            ) {
                // The combined response is split on spaces and its first piece is shown as the
                // date. An empty response, or one starting with a space, shows the "Date:"
                // placeholder instead.
                val value = response.value.split(" ")
                if (response.value.isNotEmpty() && value[0].isNotEmpty()) {
                    Text(
                        text = value[0],
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                } else {
                    Text(text = "Date:")
                }
            }
        }
        // Takes 5% of the row width between the two cards. The remaining width is split equally
        // because both cards use weight(1f).
        Spacer(
            modifier = Modifier.fillMaxWidth(0.05f)
        )
        Card(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 10.dp)
                .clickable {
                    timeDialog.show()
                }
                .then(Modifier.weight(1f, true))
        ) {
            Box(
                contentAlignment = Alignment.Center,
            ) {
                val value = response.value.split(" ")
                // A non-empty response must contain at least one space here, or value[1] is out of
                // range. Only the second space-separated piece is shown as the time.
                if (response.value.isNotEmpty() && value[1].isNotEmpty()) {
                    Text(
                        text = value[1],
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                } else {
                    Text(text = "Time:")
                }
            }
        }
    }
}
/**
 * This function is responsible for rendering a form item in form of a checkbox.
 * Places the title of the item on the left and the checkbox on the right.
 *
 * @param formItem A non-null variable that contains information about
 * the current field.
 * @param response A non-null mutable variable that will contain the value that the
 * user has currently selected as true/false
 *
 * @see Row
 * @see Text
 * @see Checkbox
 */
@Composable
fun QRDynamicBoolFormItem(formItem: FormItem, response: MutableState<String>) {
// Initialise the values
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. It seeds "false" so a checkbox that is never
        // touched still stores an explicit answer. A non-empty stored value is left unchanged.
        if (response.value.isEmpty()) {
            response.value = "false"
        }
    }

    // Render composable
    Row(
        modifier = Modifier.padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Render title
        Text(
            text = "${formItem.title}:",
            modifier = Modifier
                .weight(0.33f)
                .semantics(mergeDescendants = false) { heading() }
        )

        // component to obtain user response
        Card(
            modifier = Modifier.padding(horizontal = 10.dp)
        ) {
            Checkbox(
                checked = response.value.toBoolean(),
                onCheckedChange = { response.value = it.toString() },
                modifier = Modifier.padding(1.dp)
            )
        }
    }
}

/**
 * This function is responsible for rendering a form item in form of a dropdown
 * menu. It supports single select and multi select dropdowns.
 * It will open the dropdown menu whenever the user clicks on the composable.
 * For single select the option that the user has selected will appear as the
 * response in the display; for multi select the number of selected options is shown.
 * The dropdown menu can be closed by selecting an option or by clicking
 * outside of the dropdown.
 *
 * Design Decisions:
 * - Places the title of the item to the left of the item.
 *
 * @param formItem A non-null variable that contains information about
 * the current field.
 * @param response A non-null mutable variable that will contain the
 * user's current answer. Multiple selections are separated by "|".
 * @see Row
 * @see Text
 * @see DropdownMenuItem
 */
@Composable
fun QRDynamicDropdownFormItem(formItem: FormItem, response: MutableState<String>) {
    // Initialise values
    val selectedList = remember {
        mutableStateListOf<String>()
    }
    val isDropdownExpanded = remember {
        mutableStateOf(false)
    }
    // Only the value 1 enables multi select. Any other value is treated as single select.
    val isMulti = formItem.multi == 1

    // Runs once per entry into composition and loads an existing multi-select answer into the
    // list. Empty pieces are dropped, so "A||B" gives [A, B]. Repeated pieces are kept. For single
    // select the response is used as it is.
    LaunchedEffect(Unit) {
        if (isMulti && response.value.isNotEmpty()) {
            val value = response.value.split("|")
            value.forEach {
                if (it.isNotEmpty()) selectedList.add(it)
            }
        }
    }

    // Render composable
    Row(
        modifier = Modifier.padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
            // Render title
        Text(
            text = "${formItem.title}:",
            modifier = Modifier
                .weight(0.33f)
                .semantics(mergeDescendants = false) { heading() }
        )

        // Dropdown
        Card(
            modifier = Modifier
                .height(50.dp)
                .weight(0.67f)
                .padding(horizontal = 10.dp)
                .clickable {
                    // Only opens the menu. Closing is handled by dismissal or by a single-select
                    // pick.
                    isDropdownExpanded.value = true
                }
        ) {
            Box(
                contentAlignment = Alignment.Center
            ) {
                if (isMulti) {
                    // Shows the size of the local list, which is filled from the response once
                    // when the item appears.
                    Text(text = "${selectedList.size} Elements Selected")
                } else {
                    // For single select the raw response is shown, so an unanswered dropdown shows
                    // a blank card.
                    Text(text = response.value)
                }

                // Placed inside the card's Box so the menu opens anchored to the card.
                DropdownMenu(
                    expanded = isDropdownExpanded.value,
                    onDismissRequest = {
                        // Store the multi selection as a "|" separated response
                        if (isMulti) {
                            // Rewrites the response on dismiss as well, so it always matches the
                            // list when the menu closes.
                            response.value = selectedList.joinToString("|")
                        }
                        isDropdownExpanded.value = false
                    }
                ) {
                    formItem.options.forEach { option ->
                        DropdownMenuItem(
                            onClick = {
                                if (isMulti) {
                                    // Tapping an option toggles it. The response is rewritten
                                    // immediately in selection order, so picking B then A gives
                                    // "B|A".
                                    if (selectedList.contains(option)) {
                                        selectedList.remove(option)
                                    } else {
                                        selectedList.add(option)
                                    }
                                    response.value = selectedList.joinToString("|")
                                } else {
                                    // Single select closes the menu on a pick, while multi select
                                    // keeps it open so several options can be toggled.
                                    response.value = option
                                    isDropdownExpanded.value = false
                                }
                            }
                        ) {
                            Text(text = option)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Button text colours are set in the show listener because the dialog's buttons only exist once it
 * has been created, which happens on show. This replaces any OnShowListener set earlier on the
 * same dialog, so it must be the last listener installed.
 */
fun setColorForDialog(dialog: AlertDialog) {
    dialog.setOnShowListener {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(Color.Gray.toArgb())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(Color.Gray.toArgb())
    }
}
