package com.norvario.core.utility

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.error.OCVLog

/**
 * No analytics service is part of this app: each event is recorded through OCVLog.
 */
object AnalyticsManager {
    private const val TAG = "OCV - Analytics"

    @JvmStatic
    fun openFeature(name: String) {
        OCVLog.i(TAG, "openFeature $name")
    }

    @JvmStatic
    fun initialAppOpenAIO(act: CoordinatorActivity, version: String, key: String?, favorites: Int) {
        OCVLog.i(TAG, "initialAppOpenAIO ${act.packageName} $version $key favorites=$favorites")
    }
}
