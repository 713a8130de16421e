/*
 * Drives TransactionCoordinator on a launched ManifestActivity and checks its effects through
 * Robolectric shadows: started intents, requested permissions and dialogs. Intents are read with
 * nextStartedActivity, which hands each one out once, so every action is checked before the next
 * one starts.
 */
package com.norvario.core.base.coordinators

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.norvario.core.TestApp
import com.norvario.core.components.ImagePickerView
import com.norvario.core.models.CalendarItem
import com.norvario.core.models.ContactEntry
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.models.OCVImage
import com.norvario.core.transactions.ReturnDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TransactionCoordinatorTest {
    /**
     * This is a getter, not a stored value, because TestApp.launch clears the singleton through
     * reflection; each use must fetch the instance of the current launch.
     */
    private val tc get() = TransactionCoordinator.getInstance()

    @Test
    fun whatIsCachedComesBackAfterARestart() {
        TestApp.launch()
        assertTrue(tc.cache("Events", "Event List", arrayListOf("a", "b")))
        // A plain Any() cannot be cached: cache answers false, and load later gives null for that
        // key.
        assertFalse(tc.cache("Events", "Unsaveable", Any()))
        assertTrue(tc.cache(null, "Unnamed", "c"))
        // A fresh launch replaces the coordinator, so the values read below must outlive the
        // previous instance.
        TestApp.launch()
        assertEquals(listOf("a", "b"), tc.load("Events", "Event List"))
        assertEquals("c", tc.load(null, "Unnamed"))
        assertNull(tc.load("Events", "Unsaveable"))
        assertNull(tc.load("Events", "Never cached"))
    }

    @Test
    fun aRecreatedActivityIsTheOneUsed() {
        val controller = TestApp.launch()
        // Recreation builds a new activity object, and the coordinator must hand out that one
        // rather than the destroyed one.
        controller.recreate()
        TestApp.idle()
        assertTrue(tc.activity === controller.get())
    }

    @Test
    fun linksStartTheirIntents() {
        val activity = TestApp.launch().get()
        val started = { shadowOf(activity).nextStartedActivity }
        // Chooser intents wrap the real intent in EXTRA_INTENT; this unwraps it.
        val chosen = { started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! }

        // Numbers lose their punctuation and are joined by ", ", so "(555) 123-4567" becomes
        // 5551234567.
        tc.sendTextMessage("Hi", arrayListOf("(555) 123-4567", "555-987-6543"))
        started().let { assertEquals("sms: 5551234567, 5559876543", it.dataString); assertEquals("Hi", it.getStringExtra("sms_body")) }
        tc.email("a@norvario.example")
        assertEquals("mailto:a@norvario.example", chosen().dataString)
        tc.emailMessage("a@norvario.example", "Hello", "Body", listOf("b@x.example", "c@x.example"), listOf("d@x.example"))
        assertEquals("mailto:a@norvario.example?cc=b@x.example,c@x.example&bcc=d@x.example&subject=Hello&body=Body", chosen().data.toString())
        // Empty cc and bcc lists still produce empty cc= and bcc= parameters.
        tc.emailMessage("a@norvario.example", "Hello", "Body", emptyList(), emptyList())
        assertEquals("mailto:a@norvario.example?cc=&bcc=&subject=Hello&body=Body", chosen().data.toString())
        tc.share("Look")
        assertEquals("Look", chosen().getStringExtra(Intent.EXTRA_TEXT))
        tc.openLink("norvario.example/news")
        assertEquals("http://norvario.example/news", started().dataString)
        // Spaces in the address become + in the maps destination parameter.
        tc.getDirections("1 Main St")
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=1+Main+St", started().dataString)
        tc.shareApp()
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT)!!.contains("Norvario, on the Google Play Store or the App Store at https://apps.vendor.example/share/norvario-demo"))
        // The empty email is left out of the shared text, which lists only the main number.
        tc.shareContact(ContactEntry("1", "Ann", phone = "555", email = ""))
        assertEquals("Contact Information for Ann: \n\nMain Number: 555\n\n", chosen().getStringExtra(Intent.EXTRA_TEXT))
        tc.addContact(ContactEntry("1", "Ann", phone = "555", jobTitle = ""))
        started().let {
            assertEquals("555", it.getStringExtra(ContactsContract.Intents.Insert.PHONE))
            assertFalse(it.hasExtra(ContactsContract.Intents.Insert.JOB_TITLE))
        }
    }

    @Test
    fun calendarEventsCarryTheirTimes() {
        val activity = TestApp.launch().get()
        // HTML in the description is reduced to its text, and CalendarItem times are passed
        // through as given.
        tc.addCalendarEvent(CalendarItem("Fair", "Park", "<b>Fun</b>", 1000L, 2000L))
        shadowOf(activity).nextStartedActivity.let {
            assertEquals("Fun", it.getStringExtra(CalendarContract.Events.DESCRIPTION))
            assertEquals(1000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        }
        // OCVCalendarItem dates are in seconds, so 1700003600 becomes 1700003600000 milliseconds.
        tc.addCalendarEvent(OCVCalendarItem("Fair", startDateRaw = 1700000000L, endDateRaw = 1700003600L), false)
        assertEquals(1700003600000L, shadowOf(activity).nextStartedActivity.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // With no dates, no begin time extra is set.
        tc.addCalendarEvent(OCVCalendarItem("Fair"), true)
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME))
    }

    @Test
    fun aCallIsConfirmedThenPlacedOnceThePermissionIsHeld() {
        val activity = TestApp.launch().get()
        // Each call shows a confirmation dialog; pressing its positive button either requests
        // CALL_PHONE or places the call.
        val confirmAndCall = {
            tc.call("+1(555)123-4567")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestApp.idle()
        }
        // Without the permission, confirming only requests CALL_PHONE, and no ACTION_CALL intent
        // starts.
        confirmAndCall()
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).nextStartedActivity?.action)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        confirmAndCall()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_CALL, it.action)
            // "+1(555)123-4567" is dialed as 5551234567, without the + and the leading 1.
            assertEquals("tel:5551234567", it.dataString)
        }
    }

    @Test
    fun thePickedPictureReachesTheDelegate() {
        val activity = TestApp.launch().get()
        val images = ArrayList<OCVImage?>()
        tc.askForImageTake(object : ReturnDelegate<OCVImage>() {
            override fun receive(value: OCVImage?) { images.add(value) }
            override fun error(error: String) {}
        })
        // Walks the dialog's views level by level, each level holding the children of the one
        // before, until a level is empty, to find the ImagePickerView.
        val picker = generateSequence(listOf(ShadowDialog.getLatestDialog().window!!.decorView)) { views ->
            views.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map { group.getChildAt(it) } }.ifEmpty { null }
        }.flatten().filterIsInstance<ImagePickerView>().first()
        (picker.getChildAt(1) as Button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)

        // The URI of the returned result becomes the large URL of the OCVImage that the delegate
        // receives.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        assertEquals(listOf(OCVImage("content://media/7")), images)
    }
}
