/*
 * Restores a submenu video after a one-second delay by seeking to the item's saved position, then
 * resumes playback only when the saved state says it was playing.
 */
package com.norvario.core.manifest.builders

import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.models.SubmenuItem
import kotlinx.coroutines.delay

suspend fun restoreSubmenuVideo(item: SubmenuItem, player: ExoPlayer?) {
    delay(1000)
    // With no saved timestamp, the position falls back to 0 ms.
    val timestampMs = TransactionCoordinator.getInstance().load("SubmenuVideoTimestamp", item.url) as Int? ?: 0
    player?.seekTo(timestampMs.toLong())

    val wasPlaying = TransactionCoordinator.getInstance().load("SubmenuVideoState", item.url) as Boolean?

    if (wasPlaying == true) {
        player?.play()
    }
}
