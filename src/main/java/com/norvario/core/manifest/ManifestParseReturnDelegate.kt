package com.norvario.core.manifest

import android.util.Pair
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.error.OCVLog
import com.norvario.core.models.getManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import cz.msebera.android.httpclient.StatusLine

/**
 * Takes the app's manifest from the backend's answer and caches it. When the backend can't be
 * reached or answers with an error, the cached manifest is used instead; onParse runs once
 * either is in place.
 */
class ManifestParseReturnDelegate(
    private val mAct: CoordinatorActivity,
    private val parser: ManifestParser,
    private val onParse: Delegate
) : ReturnDelegate<Pair<StatusLine, String>>() {
    override fun receive(value: Pair<StatusLine, String>?) {
        val results = try {
            if (value == null || value.first.statusCode >= 300) throw IllegalStateException("No manifest")
            getManifestFeed(value.second).results
        } catch (e: Exception) {
            error(e.message ?: "No manifest")
            return
        }
        parser.setAndConfigureManifest(results.manifest, true)
        mAct.manifestKey = results.manifestKey
        onParse.execute()
    }

    override fun error(error: String) {
        OCVLog.e("OCV - Manifest", "Using the cached manifest: $error")
        try {
            parser.loadManifestFromCache()
        } catch (e: Exception) {
            mAct.displayToast("You are not connected to the internet. Please check your connection and try again.")
            return
        }
        (mAct as ManifestActivity).offline = true
        onParse.execute()
    }
}
