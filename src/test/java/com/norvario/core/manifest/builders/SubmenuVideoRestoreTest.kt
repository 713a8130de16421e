/*
 * Checks restoreSubmenuVideo, a suspending call, under runTest's virtual clock. For a URL with a
 * cached timestamp and playing state, it waits one second, then seeks to the timestamp and starts
 * playback. For a URL with nothing cached, the player stays at position 0 and does not play. Both
 * restores run as sibling coroutines, so one clock drives them together.
 */
package com.norvario.core.manifest.builders

import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.SubmenuItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubmenuVideoRestoreTest {
    @Test
    fun restoreSeeksToTheCachedTimeAfterASecondAndPlaysOnlyWhenItWasPlaying() {
        val activity = TestApp.launch().get()
        val url = "https://video.norvario.example/parks.mp4"
        // The position in milliseconds and the was-playing flag are both cached with the video's
        // URL as the key.
        TransactionCoordinator.getInstance().cache("SubmenuVideoTimestamp", url, 5000)
        TransactionCoordinator.getInstance().cache("SubmenuVideoState", url, true)
        val watched = ExoPlayer.Builder(activity).build()
        val unseen = ExoPlayer.Builder(activity).build().apply { seekTo(3000) }
        runTest {
            launch { restoreSubmenuVideo(SubmenuItem(url), watched) }
            launch { restoreSubmenuVideo(SubmenuItem("https://video.norvario.example/new.mp4"), unseen) }
            // At 999 ms of virtual time, one short of a second, nothing has been applied yet.
            // runCurrent runs any tasks due at exactly this moment.
            advanceTimeBy(999)
            runCurrent()
            assertEquals(0L, watched.currentPosition)
            assertFalse(watched.playWhenReady)
            // Two more milliseconds pass the one-second mark (1001 ms), so the seek and the play
            // have run by now.
            advanceTimeBy(2)
            assertEquals(5000L, watched.currentPosition)
            assertTrue(watched.playWhenReady)
            assertEquals(0L, unseen.currentPosition)
            assertFalse(unseen.playWhenReady)
        }
        // The players are released after runTest, so they do not outlive the test.
        watched.release()
        unseen.release()
    }
}
