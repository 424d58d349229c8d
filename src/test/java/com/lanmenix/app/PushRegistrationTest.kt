/*
 * Checks push device registration against Stub: with no stored push token Stub lists no devices.
 * Once a token is written to PushRegistration's preferences and the activity recreated, the token
 * is registered for u-alice.
 */
package com.lanmenix.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lanmenix.app.notifications.PushRegistration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)

    @Test
    fun withoutAPushTokenNothingIsRegistered() {
        // The wait's result is not asserted; it only lets the signed-in start run before Stub is
        // read.
        compose.advanceUntilShown("Operations desk")
        assertEquals("[]", Stub.pushDevices())
    }

    @Test
    fun aPushTokenRegistersTheDeviceAtTheSignedInStart() {
        // commit writes the preference synchronously, so the token is stored before recreate
        // restarts the activity.
        compose.activity.getSharedPreferences(PushRegistration.PREFS, Context.MODE_PRIVATE).edit().putString(PushRegistration.KEY_TOKEN, "fcm-token-1").commit()
        compose.activityRule.scenario.recreate()
        assertTrue(compose.advanceUntil { "\"fcm-token-1\"" in Stub.pushDevices() })
        assertTrue(Stub.pushDevices().contains("\"user_id\":\"u-alice\""))
    }
}
