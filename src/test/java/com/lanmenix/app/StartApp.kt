package com.lanmenix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): opens MainActivity under Robolectric, with the host pieces from
 * stubs/, and prints the texts of the screen it opens on. Not a test: surefire runs it only when
 * named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.advanceUntil(10_000) { !compose.shows("Loading networks") }
        compose.mainClock.advanceTimeBy(1_000)
        println("---- MainActivity shows ----")
        compose.screenTexts().forEach { println(it) }
        println("----------------------------")
    }
}
