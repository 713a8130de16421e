package com.norvario.core

import android.app.Application

/**
 * The application under test (robolectric.properties): as each test ends, its app is closed, so
 * that no Compose frame is left pending to stall the next test.
 */
class TestApplication : Application() {
    override fun onTerminate() {
        TestApp.finish()
        super.onTerminate()
    }
}
