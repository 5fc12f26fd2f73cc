/*
 * Saves a single consent flag to the given SharedPreferences under a fixed key and reads it back.
 */
package unnamed

import android.content.SharedPreferences

open class ConsentPreferences(open val sharedPreferences: SharedPreferences) {

    open fun setConsentGiven(consentGiven: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_CONSENT_GIVEN, consentGiven)
        editor.apply()
    }

    /**
     * Returns false until setConsentGiven has stored a value.
     */
    open fun isConsentGiven(): Boolean = sharedPreferences.getBoolean(KEY_CONSENT_GIVEN, false)

    companion object {
        private const val KEY_CONSENT_GIVEN = "CRTO_ConsentGiven"
    }
}
