// The Application Robolectric starts in the tests and the start command (robolectric.properties):
// it installs the host's pieces from stubs/ before any of the app's code runs.
package com.lanmenix.stubs

import android.app.Application

class StubApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
