/*
 * Opens CalendarDetailFragment on a launched ManifestActivity with an OCVCalendarItem and optional
 * subtypes. It then checks the views the fragment fills, what it hides, and the intents started by
 * its detail rows, images and save action. The default time zone is set to UTC before each launch
 * and restored after, so the printed dates and the epoch-second constants agree.
 */
package com.norvario.core.features.calendar

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.DetailItem
import com.norvario.core.models.DetailItem.DetailType
import com.norvario.core.models.OCVCalendarItem
import com.norvario.core.models.OCVImage
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CalendarDetailFragmentTest {
    /**
     * Kept so that restore can put the device zone back after each test.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var activity: ManifestActivity

    // 2024-03-05 9:00 and 11:30 UTC, and 2024-03-07 11:30 UTC
    private val start = 1709629200L
    private val end = 1709638200L
    /**
     * This is end plus 172800 seconds, so the event spans several days and the date label must
     * show both dates.
     */
    private val later = end + 2 * 86400

    @Before
    fun start() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        activity = TestApp.launch().get()
    }

    @After
    fun restore() = TimeZone.setDefault(zone)

    /**
     * The subtypes travel as an ArrayList under "subtypes" and the item under "item". After
     * idling, the fragment on top is the one just opened, and its view is returned.
     */
    private fun open(item: OCVCalendarItem, vararg subtypes: String): View {
        FragmentCoordinator.getInstance().newFragment(CalendarDetailFragment.newInstance(
            OCVArgs(SerialPair("item", item), SerialPair("subtypes", arrayListOf(*subtypes))), activity))
        TestApp.idle()
        return FragmentCoordinator.getInstance().currentFragment()!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each call consumes the next started intent, so calls must follow the actions in order.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun showsTheEventAndOpensEachDetail() {
        val details = listOf(
            DetailItem(DetailType.PHONE, "Box office" to "555-0100"),
            DetailItem(DetailType.EMAIL, "Write to us" to "events@norvario.example"),
            DetailItem(DetailType.LINK, "Tickets" to "tickets.norvario.example"),
            DetailItem(DetailType.TWITTER, value = "norvario"),
            DetailItem(DetailType.FACEBOOK, value = "https://facebook.example/norvario"),
            DetailItem(DetailType.HEADER, value = "Getting there"))
        val screen = open(OCVCalendarItem("Spring Fair", "1 Main St", "<p>Rides</p>", start, end, "Family day",
            listOf(OCVImage("https://img.example/1.png"), OCVImage("https://img.example/2.png")), details))

        assertEquals("Spring Fair", screen.text(R.id.calendar_detail_title))
        assertEquals("Family day", screen.text(R.id.calendar_detail_subtitle))
        assertEquals("1 Main St", screen.text(R.id.calendar_detail_address))
        // Start and end fall on the same day, so the end shows only its time, and the zone name
        // closes the label.
        assertEquals("March, 05, 2024 @ 9:00, AM - 11:30, AM (UTC)", screen.text(R.id.calendar_detail_date))
        // The description HTML is handed to the WebView as is.
        assertEquals("<p>Rides</p>", shadowOf(screen.findViewById<WebView>(R.id.calendar_detail_description)).lastLoadDataWithBaseURL.data)

        val pager = screen.findViewById<ViewPager>(R.id.calendar_detail_view_pager)
        assertEquals(2, pager.adapter!!.count)
        // findViewById returns the first image of the pager; tapping it shows a dialog.
        pager.findViewById<View>(R.id.image).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val list = screen.findViewById<RecyclerView>(R.id.calendar_detail_list)
        // There is one holder for each of the six details, in the order given.
        val rows = details.indices.map { list.findViewHolderForAdapterPosition(it) as CalendarDetailFragment.DetailViewHolder }
        // Labels come from the pair's first value; TWITTER shows its value after @, FACEBOOK a
        // fixed word, and HEADER its value.
        assertEquals(listOf("Box office", "Write to us", "Tickets", "@norvario", "Facebook", "Getting there"), rows.map { it.detail.text.toString() })

        rows[0].detail.performClick()
        assertEquals("Call 555-0100?", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertTitle).text.toString())
        rows[1].detail.performClick()
        assertEquals("mailto:events@norvario.example", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        rows[2].detail.performClick()
        assertEquals("http://tickets.norvario.example", started().dataString)
        rows[3].detail.performClick()
        assertEquals("twitter://user?screen_name=norvario", started().dataString)
        // The FACEBOOK row answers taps on its whole item view rather than on its detail text.
        rows[4].itemView.performClick()
        assertEquals("https://facebook.example/norvario", started().dataString)
        // A HEADER row takes the app colour and hides its icon.
        assertEquals(CoordinatorActivity.appColor, (rows[5].itemView as CardView).cardBackgroundColor.defaultColor)
        assertEquals(View.GONE, rows[5].icon.visibility)

        // The save menu item starts ACTION_INSERT with the raw seconds turned into milliseconds.
        activity.findViewById<Toolbar>(R.id.action_bar).menu.performIdentifierAction(R.id.menu_save, 0)
        val event = started()
        assertEquals(Intent.ACTION_INSERT, event.action)
        assertEquals("Spring Fair", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(start * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(end * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
    }

    @Test
    fun hidesWhatTheEventLacksAndLabelsSeveralDays() {
        val item = OCVCalendarItem("Art Week", startDateRaw = start, endDateRaw = later)
        assertEquals("March, 05, 2024 @ 9:00, AM - March, 07, 2024 @ 11:30, AM (UTC)", open(item).text(R.id.calendar_detail_date))

        // The item has no subtitle, address, images or description, and each of those views is
        // hidden; "noTimes" also drops the times from the label.
        val screen = open(item, "noTimes")
        listOf(R.id.calendar_detail_subtitle, R.id.calendar_detail_linear_address, R.id.calendar_detail_view_pager, R.id.calendar_detail_description)
            .forEach { assertEquals(View.GONE, screen.findViewById<View>(it).visibility) }
        assertEquals("March, 05, 2024 - March, 07, 2024", screen.text(R.id.calendar_detail_date))
        // Tapping the date adds the event to the calendar, and with "noTimes" no begin time is
        // passed.
        screen.findViewById<View>(R.id.calendar_detail_date).performClick()
        val event = started()
        assertEquals("Art Week", event.getStringExtra(CalendarContract.Events.TITLE))
        assertFalse(event.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME))
    }
}
