/*
 * Drives the QR reader through the running app under Robolectric. One case opens the in-app
 * reader, grants the camera permission and checks that a decoded code vibrates the device and
 * opens its text as a page. The other opens the reader behind the "Event Tickets" entry and checks
 * that a decoded link is handed to another app as a view intent. Both cases feed a code by calling
 * decoded on the fragment's scanner, and only after the test has seen that it is scanning.
 */
package com.norvario.core.features.qr_reader

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Vibrator
import android.webkit.WebView
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.features.webview.WebviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QRReaderTest {
    @Test
    fun readerShowsTheDecodedTextInAWebPage() {
        val activity = TestApp.launch().get()
        TestApp.click(activity, "QR Reader")
        // Opening the reader without the camera permission shows this toast. The reader fragment
        // still stays current, so the grant below can start its scanner.
        assertEquals("Please enable Camera permission to scan barcodes.", ShadowToast.getTextOfLatestToast())
        val reader = FragmentCoordinator.getInstance().currentFragment() as QRReaderFragment
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The grant is first recorded on the shadow application and then delivered to the activity
        // as a permission result. After that the reader's scanner must be running.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(reader.scanner!!.isScanning)

        reader.scanner!!.decoded("https://www.norvario.example/pass")
        // TestApp.idle is called before any check, so work queued by the decode has run before the
        // vibration and the new page are looked at.
        TestApp.idle()
        // A successful read vibrates for 100 ms.
        assertEquals(100L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        val page = FragmentCoordinator.getInstance().currentFragment() as WebviewFragment
        assertEquals("QR Result", activity.supportActionBar!!.title.toString())
        assertEquals("https://www.norvario.example/pass", shadowOf(page.view as WebView).lastLoadedUrl)
        // Going back from the result page leaves no fragment at all, so the reader is not returned
        // to.
        activity.onBackPressed()
        TestApp.idle()
        assertNull(FragmentCoordinator.getInstance().currentFragment())
    }

    @Test
    fun externalReaderOpensTheDecodedLink() {
        val activity = TestApp.launch().get()
        // Here the permission is granted before the reader opens, so scanning is expected at once,
        // without the toast step.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        TestApp.click(activity, "Event Tickets")
        val left = FragmentCoordinator.getInstance().currentFragment() as QRReaderFragment
        assertTrue(left.scanner!!.isScanning)
        // Leaving the reader must stop its scanner. The old fragment is kept in left so this can
        // be checked after it is gone.
        activity.onBackPressed()
        TestApp.idle()
        assertFalse(left.scanner!!.isScanning)
        TestApp.click(activity, "Event Tickets")
        val reader = FragmentCoordinator.getInstance().currentFragment() as QRReaderFragment
        reader.scanner!!.decoded("https://tickets.norvario.example/42")
        TestApp.idle()
        // Other activities may have been started along the way, so the started-activity queue is
        // drained until the first ACTION_VIEW intent. The sequence ends when nextStartedActivity
        // returns null, and first throws if no view intent was found.
        val intent = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://tickets.norvario.example/42", intent.dataString)
        // Once the link has been handed off, the reader is closed and no fragment is current.
        assertNull(FragmentCoordinator.getInstance().currentFragment())
    }
}
