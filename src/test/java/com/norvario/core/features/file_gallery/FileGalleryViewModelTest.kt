/*
 * Exercises FileGalleryViewModel against the test feeds: its merge with cached viewed flags, what
 * a card click opens, how a load failure is reported and how epochs are formatted. load() builds
 * the model and waits until refreshing ends with a non-empty feed, and opened() pops the next
 * activity the test activity started and returns its data. The default time zone is saved at
 * construction and put back after each test, because the formatting test switches it to UTC.
 */
package com.norvario.core.features.file_gallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FileGalleryViewModelTest {
    private val zone = TimeZone.getDefault()
    /**
     * JUnit builds a new instance for each test, so every test gets its own launched activity.
     */
    private val activity: ManifestActivity = TestApp.launch().get()
    private val feed = "https://feeds.norvario.example/files/city-documents.json"

    @After
    fun restore() = TimeZone.setDefault(zone)

    private fun load(url: String, vararg subtypes: String) = FileGalleryViewModel(activity, url, arrayListOf(*subtypes)).also { vm ->
        TestApp.waitFor { !vm.isRefreshing.value && vm.fileGalleryFeed.value.isNotEmpty() }
    }

    /**
     * Each call consumes one started intent, so two clicks need two calls.
     */
    private fun opened(): String = shadowOf(activity).nextStartedActivity.dataString

    @Test
    fun loadsTheFeedWithTheCachedViewedFlags() {
        // Only Budget is cached, as viewed; the feed's own entries then take their flag from it by
        // matching.
        TransactionCoordinator.getInstance().cache("PDFViewer", feed, listOf(FileGalleryItem("Budget", FileGalleryObject(0), "xlsx", true, "old")))
        val files = load(feed).fileGalleryFeed.value
        // Order follows the feed, not the cache, with the cached Budget last.
        assertEquals(listOf("Council Minutes", "Park Map", "Budget"), files.map { it.title })
        assertEquals(listOf(false, false, true), files.map { it.viewed })
        assertEquals(1700000000L, files[0].date.sec)
    }

    @Test
    fun opensImagesInTheDialogAndOtherFilesInAViewer() {
        val vm = load(feed)
        val (minutes, map) = vm.fileGalleryFeed.value
        val checkBox = mutableStateOf(false)
        // Clicking an image sets the card's check state, marks the file viewed and opens the image
        // dialog on it.
        vm.onCardClicked(checkBox, map)
        assertTrue(checkBox.value && vm.imageDialogVisible.value)
        assertEquals(map, vm.selectedFile.value)
        val cached = TransactionCoordinator.getInstance().load("PDFViewer", feed) as List<FileGalleryItem>
        // The viewed flags are cached in feed order: minutes, map, budget.
        assertEquals(listOf(false, true, false), cached.map { it.viewed })

        vm.onCardClicked(mutableStateOf(false), minutes)
        assertEquals(minutes.url, opened())

        // With no app for the file, the online viewer opens it
        shadowOf(activity.application).checkActivities(true)
        val viewer = "https://docs.google.com/gview?url=${Uri.encode(minutes.url)}"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(viewer)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        vm.onCardClicked(mutableStateOf(false), minutes)
        assertEquals(viewer, opened())
        shadowOf(activity.application).checkActivities(false)

        // Under the "external" subtype an image skips the dialog and goes to the online viewer
        // like any other file.
        val external = load(feed, "external")
        external.onCardClicked(mutableStateOf(false), external.fileGalleryFeed.value[1])
        assertFalse(external.imageDialogVisible.value)
        assertEquals("https://docs.google.com/gview?url=${Uri.encode(map.url)}", opened())
    }

    @Test
    fun opensTheOnlyFileOfAOneFileFeedAtOnce() {
        // A feed holding a single file opens it at once, with no click.
        load("https://feeds.norvario.example/files/recycling-guide.json")
        assertEquals("https://files.norvario.example/recycling-guide.pdf", opened())
    }

    @Test
    fun aFailedLoadShowsTheRetrySnackbarOrTheCacheMessage() {
        // This feed URL has no answer, so the failure shows the retry snackbar.
        val vm = FileGalleryViewModel(activity, "https://feeds.norvario.example/files/missing.json", arrayListOf())
        TestApp.waitFor { activity.findViewById<View>(R.id.coordinator_snackbar).visibility == View.VISIBLE }
        assertEquals("There was an error loading the content. Would you like to retry?",
            activity.findViewById<TextView>(R.id.coordinator_snackbar_text).text.toString())

        activity.offline = true
        // Offline, the refresh falls back to the saved copy and says so in a toast.
        vm.refresh(true)
        TestApp.waitFor { !vm.isRefreshing.value }
        assertEquals("You are offline. Showing the content saved on this device.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formatsEpochsInSecondsOrMilliseconds() {
        // UTC makes the expected strings below hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val vm = load(feed)
        assertEquals("November 14, 2023 at 10:13 PM", vm.epochToFormattedDateTime(1700000000))
        // 1700000000 seconds and 1700000000000 milliseconds are the same instant and give the same
        // text, so the method tells the two units apart.
        assertEquals("November 14, 2023 at 10:13 PM", vm.epochToFormattedDateTime(1700000000000))
    }
}
