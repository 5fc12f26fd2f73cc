/*
 * Checks that BaseActivityViewModel relays the first screen's lifecycle to registered listeners
 * and tracks whether the screen is resumed. The intro_shown preference is set before the splash
 * screen is built. One listener is registered twice, the screen is set up and then paused, and the
 * recorded events must show one resume followed by one pause.
 */
package com.garvelin.android.utils

import android.preference.PreferenceManager
import com.garvelin.cast.webvideo.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.LifecycleListener

/** The first screen relays its pauses and resumes to the lifecycle listeners. */
@RunWith(RobolectricTestRunner::class)
class BaseActivityViewModelTest {
    @Test
    fun relaysPauseAndResumeOfTheFirstScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("intro_shown", true).commit()
        val events = mutableListOf<String>()
        val listener = object : LifecycleListener {
            override fun onPause() { events.add("pause") }
            override fun onResume() { events.add("resume") }
        }
        BaseActivityViewModel.addListener(listener)
        // The same listener goes in a second time; the expected events still hold one of each, so
        // it is not called twice.
        BaseActivityViewModel.addListener(listener)
        val screen = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(BaseActivityViewModel.hasResumed())
        screen.pause()
        // hasResumed turns false once the screen is paused.
        assertFalse(BaseActivityViewModel.hasResumed())
        assertEquals(listOf("resume", "pause"), events)
    }
}
