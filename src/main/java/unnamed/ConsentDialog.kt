package unnamed

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.air.caster.R

/**
 * Asks for ad consent. The answer reports GDPR as applying (the user was asked), not whitelisted,
 * and whether the user agreed.
 */
object ConsentDialog {
    @JvmStatic
    fun show(activity: Activity, title: String, message: String,
             onResult: (forceGdprApplies: Boolean, whitelisted: Boolean, consent: Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_dialog_agree) { _, _ -> onResult(true, false, true) }
            .setNegativeButton(R.string.consent_dialog_disagree) { _, _ -> onResult(true, false, false) }
            .show()
    }
}
