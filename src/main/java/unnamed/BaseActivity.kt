package unnamed

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's base screen: says whether an ad may be shown over it, and keeps whether an ad is
 * showing.
 */
open class BaseActivity : AppCompatActivity() {

    /** An ad is allowed on a screen that is neither finishing nor destroyed. */
    open fun isAdAllowed(): Boolean = !isFinishing && !isDestroyed

    object AdState {
        @Volatile
        private var adShowing = false

        @JvmStatic
        fun setAdShowing(showing: Boolean) {
            adShowing = showing
        }
    }
}
