/*
 * Prints, rather than asserts, what two buttons on the first screen return for typed text. Two
 * local servers are opened in nested use blocks, so both close when run ends, and their addresses
 * go into the RemoteConfig preferences before the screen is built so the fetchers call them. ask
 * presses a button, fills the dialog's text field, confirms, and waits for a new dialog holding
 * the results.
 */
package com.garvelin.cast.webvideo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.EditText
import com.air.caster.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.LinkService
import standin.SuggestionServer
import unnamed.LinkFetcher
import unnamed.RemoteConfig
import unnamed.SuggestionFetcher

/**
 * Search suggestions and YouTube links from the first screen (README): starts the stand-in servers,
 * points the settings at them, opens the first screen, presses each button, types, and prints the
 * list that comes back. Not a test of its own: run with -Dtest=VideosExample.
 */
@RunWith(RobolectricTestRunner::class)
class VideosExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        SuggestionServer().use { suggestions ->
            LinkService().use { links ->
                app.getSharedPreferences(RemoteConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(SuggestionFetcher.SERVER_KEY, suggestions.address)
                    .putString(LinkFetcher.SERVICE_KEY, links.address).commit()
                // Marking the intro as seen keeps the splash screen from finishing into the intro,
                // as StartTest shows, so the buttons below sit on a live screen.
                PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro_shown", true).commit()
                val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
                ask(activity, R.id.search_suggestions, "chromecast")
                ask(activity, R.id.youtube_links, "dQw4w9WgXcQ")
            }
        }
    }

    private fun ask(activity: Activity, button: Int, text: String) {
        activity.findViewById<android.view.View>(button)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val end = System.currentTimeMillis() + 10_000
        // The answer arrives through the main looper, so the loop idles it every 20 ms until
        // another dialog replaces the one just confirmed, for 10 s at most; after a timeout the
        // input dialog itself gets printed.
        while (ShadowAlertDialog.getLatestAlertDialog() === dialog && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val result = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        println("${result.title} for \"$text\":")
        result.items.forEach { println("  $it") }
    }
}
