/*
 * Opens the video-ad-mode dialog from SplashActivity's button and checks three things. The dialog
 * marks the stored mode, and tapping a mode's label checks that mode's radio button alone. The
 * positive button stores the chosen mode in AppUtils.prefs() and closes the dialog, while the
 * negative button keeps the old mode.
 */
package unnamed

import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.air.caster.R
import com.garvelin.cast.webvideo.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VideoAdModeDialogTest {
    /**
     * Position i in texts and in buttons belongs to mode i, so texts[mode] and buttons[mode] are
     * the label and radio button of one mode.
     */
    private val texts = intArrayOf(R.id.video_ad_mode_no_mode_text, R.id.video_ad_mode_1_text,
        R.id.video_ad_mode_2_text, R.id.video_ad_mode_3_text)
    private val buttons = intArrayOf(R.id.video_ad_mode_no_mode, R.id.video_ad_mode_mode_1,
        R.id.video_ad_mode_mode_2, R.id.video_ad_mode_mode_3)

    private fun firstScreen(): SplashActivity {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("intro_shown", true).apply()
        // setup() runs the activity through create, start and resume, so its views can be found
        // and clicked.
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    private fun SplashActivity.openDialog(): AlertDialog {
        findViewById<View>(R.id.video_ad_mode_button)!!.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun eachOfTheFourModesReachesTheListenerFromTheFirstScreen() {
        val splash = firstScreen()
        // Starting from the stored mode 0, the order 2, 0, 3, 1 makes every pass change the mode,
        // so each pass must store a new value.
        for (mode in intArrayOf(2, 0, 3, 1)) {
            val before = AppUtils.prefs().getMode()
            val dialog = splash.openDialog()
            // the stored mode is checked, and a label checks its own button only
            assertTrue(dialog.findViewById<RadioButton>(buttons[before])!!.isChecked)
            dialog.findViewById<View>(texts[mode])!!.performClick()
            for (i in 0..3) assertEquals(i == mode, dialog.findViewById<RadioButton>(buttons[i])!!.isChecked)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling the main looper runs the work the click posted before the dialog and the
            // stored mode are checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
            assertEquals(mode, AppUtils.prefs().getMode())
        }
    }

    @Test
    fun cancelKeepsTheMode() {
        val dialog = firstScreen().openDialog()
        dialog.findViewById<View>(R.id.video_ad_mode_3_text)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(0, AppUtils.prefs().getMode())
    }
}
