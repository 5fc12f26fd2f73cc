package unnamed

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.air.caster.R

/**
 * Asks for ad consent. The answer reports GDPR as applying (the user was asked), not whitelisted,
 * and whether the user agreed. Asked once: once an answer is stored it shows nothing (the SDK's
 * init comes back through the consent check after each answer).
 */
object ConsentDialog {
    @JvmStatic
    fun show(activity: Activity, title: String, message: String,
             onResult: (forceGdprApplies: Boolean, whitelisted: Boolean, consent: Boolean) -> Unit) {
        if (GDPRUtils.isConsentDone(activity)) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_dialog_agree) { _, _ -> onResult(true, false, true) }
            .setNegativeButton(R.string.consent_dialog_disagree) { _, _ -> onResult(true, false, false) }
            .show()
    }
}
