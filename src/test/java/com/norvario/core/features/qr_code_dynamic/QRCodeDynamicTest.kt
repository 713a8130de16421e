/*
 * Runs the dynamic QR form at the Visitor Pass URL against the stub backend: filling it to make a
 * QR code, what happens when it cannot load, and the list of profiles entered by hand or by
 * scanning, exported as CSV and deleted. Compose nodes are found through semantics: text fields by
 * their SetText action and buttons by OnClick. The QR text is read from TransactionCoordinator
 * under "QRDynamicDatabaseQRProfile" and the form URL. Each relaunch through open() checks what
 * was stored.
 */
package com.norvario.core.features.qr_code_dynamic

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import de.klimek.scanner.ScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QRCodeDynamicTest {
    private val url = "https://forms.norvario.example/public/visitor-pass.json"

    /** Starts the app anew and opens Visitor Pass, waiting for its form. */
    private fun open(): ManifestActivity {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "Visitor Pass")
        TestApp.waitFor { "Name:" in TestApp.texts(activity) }
        return activity
    }

    /**
     * Only editable fields carry SetText, so this finds the form's text inputs in screen order.
     */
    private fun textFields(activity: ManifestActivity): List<SemanticsNode> =
        TestApp.nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    private fun type(activity: ManifestActivity, text: String) {
        // The first text field takes the typed value, the one the checks below read back as Name.
        textFields(activity)[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        TestApp.idle()
    }

    /** Clicks the lowest node of the text: the Scan button below the list rather than the Scan tab. */
    private fun clickLowest(activity: ManifestActivity, text: String) {
        TestApp.nodes(activity).filter { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text } }
            .maxBy { it.boundsInRoot.top }.config[SemanticsActions.OnClick].action!!.invoke()
        TestApp.idle()
    }

    private fun cachedQR() = TransactionCoordinator.getInstance().load("QRDynamicDatabaseQRProfile", url) as String

    @Test
    fun profileFormMakesTheQRCodeOfItsFieldsAndShowsItAgain() {
        var activity = open()
        val texts = TestApp.texts(activity)
        // The form is built from the loaded definition, so these labels show it was read.
        assertTrue(texts.containsAll(listOf("Notes:", "Arrival Time:", "Visit Date:", "Department:", "Languages:",
            "0 Elements Selected", "Appointment:", "Date:", "Time:", "First Visit:")))
        // The definition has no visible Photo field.
        assertFalse("Photo:" in texts)
        assertEquals(2, textFields(activity).size)

        TestApp.click(activity, "Generate")
        // Generate is refused while the required Name field is empty.
        assertEquals("Field(s) Name are required", ShadowToast.getTextOfLatestToast())

        type(activity, "Alice")
        TestApp.click(activity, "Date:")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 2, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.click(activity, "Time:")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(13, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.click(activity, "Generate")
        assertEquals("QR Code Updated", ShadowToast.getTextOfLatestToast())
        // The QR text is JSON with one key and value pair per field.
        assertTrue(cachedQR().contains(Regex(""""key": "Name",\s*"value": "Alice"""")))
        // Date and time are joined into one Appointment value.
        assertTrue(cachedQR().contains(Regex(""""key": "Appointment",\s*"value": "3/5/2025 01:05 pm"""")))

        activity = open()
        // Reaching the QR Code node shows a saved profile is loaded back into the form.
        TestApp.node(activity, "QR Code")
        assertEquals("Alice", textFields(activity)[0].config[SemanticsProperties.EditableText].text)
        assertTrue(listOf("3/5/2025", "01:05").all { it in TestApp.texts(activity) })
        type(activity, "Bob")
        // The time picker is now reached by its stored value, "01:05".
        TestApp.click(activity, "01:05")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With a QR code already made the button reads Update instead of Generate.
        TestApp.click(activity, "Update")
        assertTrue(cachedQR().contains(Regex(""""key": "Name",\s*"value": "Bob"""")))
        assertTrue(cachedQR().contains(Regex(""""key": "Appointment",\s*"value": "3/5/2025 02:30 pm"""")))

        activity = open()
        // Quotes and a backslash have to survive the trip through the stored JSON and back into
        // the field.
        type(activity, "Bo \"B\" \\")
        TestApp.click(activity, "Update")
        activity = open()
        assertEquals("Bo \"B\" \\", textFields(activity)[0].config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun aFormThatCannotLoadShowsNoFields() {
        // The app is launched once with the backend up before the backend is stopped.
        TestApp.launch()
        TestApp.stopBackend()
        try {
            val activity = TestApp.launch().get()
            TestApp.click(activity, "Visitor Pass")
            val form = FragmentCoordinator.getInstance().currentFragment() as QRCodeDynamicMain
            // Waiting for loading to end makes the missing Name label a result, not a timing
            // accident.
            TestApp.waitFor { !form.vm.loading.value }
            assertFalse("Name:" in TestApp.texts(activity))
        } finally {
            TestApp.startBackend()
        }
    }

    @Test
    fun profilesAreEnteredScannedDeletedExportedAndKept() {
        var activity = open()
        TestApp.click(activity, "Scan")
        TestApp.click(activity, "Manual Entry")
        assertTrue("Fill out a profile to be added to this Device." in TestApp.texts(activity))
        activity.onBackPressed()
        TestApp.idle()
        // Back from manual entry returns to the list, not past it.
        assertTrue("Manual Entry" in TestApp.texts(activity))

        TestApp.click(activity, "Manual Entry")
        type(activity, "Carol")
        TestApp.click(activity, "Submit Manually Entered Card")
        // A manually entered profile is listed as "Name: value" lines.
        assertTrue("Name: Carol" in TestApp.texts(activity))

        clickLowest(activity, "Scan")
        // Without camera permission, Scan only asks for it in a toast.
        assertEquals("Please enable Camera permission to scan codes.", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        clickLowest(activity, "Scan")
        // A plain URL is not a profile list, so it adds nothing; the two delete buttons found
        // below bear this out.
        ShadowDialog.getLatestDialog().findViewById<ScannerView>(R.id.qr_scanner_camera).decoded("https://www.norvario.example")
        TestApp.idle()
        clickLowest(activity, "Scan")
        val dialog = ShadowDialog.getLatestDialog()
        // A JSON array of key and value pairs becomes one profile, with its keys kept as typed.
        dialog.findViewById<ScannerView>(R.id.qr_scanner_camera).decoded("""[{"key": "name", "value": "Dave"}, {"key": "Team", "value": "Events, Cleanup"}]""")
        TestApp.idle()
        // A profile read this way closes the scanner dialog.
        assertFalse(dialog.isShowing)
        assertTrue(TestApp.texts(activity).containsAll(listOf("Name: Carol", "name: Dave", "Team: Events, Cleanup")))

        TestApp.click(activity, "Export")
        // Other activities may start first, so started intents are popped until the chooser is
        // found.
        val share = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The CSV is shared through the app's file provider.
        assertEquals("com.norvario.core.provider", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        val csv = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Visitor Pass.csv").readLines()
        // The header starts with the form's fields and ends with Team, a key found only in the
        // scanned profile.
        assertTrue(csv[0].startsWith("Name,Notes,") && csv[0].endsWith("First Visit,Team,"))
        // Row 2 is the scanned profile: its lower-case name value still sits in the first (Name)
        // column, each value is followed by a comma, and a value with a comma is quoted.
        assertEquals("Dave,,,,,,,,\"Events, Cleanup\",", csv[2])

        TestApp.click(activity, "Edit")
        // In edit mode the clickable nodes without text are the delete buttons, one per profile.
        val deletes = TestApp.nodes(activity).filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null
        }
        assertEquals(2, deletes.size)
        // The topmost delete removes the first profile, the one entered by hand.
        deletes.minBy { it.boundsInRoot.top }.config[SemanticsActions.OnClick].action!!.invoke()
        TestApp.idle()

        activity = open()
        TestApp.click(activity, "Scan")
        val texts = TestApp.texts(activity)
        // After a relaunch only the scanned profile is left, so deletions are stored.
        assertTrue("name: Dave" in texts)
        assertFalse("Name: Carol" in texts)
    }
}
