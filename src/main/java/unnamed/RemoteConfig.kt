package unnamed

import android.content.Context

/**
 * The app's remote settings (block-list addresses, ad switches, ...), read from the
 * "remote_config" preferences where the fetched values are kept; no remote service is rebuilt, so
 * runs and tests put the values there.
 */
class RemoteConfig private constructor(private val context: Context) {

    fun getString(key: String): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null)

    companion object {
        const val PREFERENCES = "remote_config"

        @JvmStatic
        fun getInstance(): RemoteConfig? = AppUtils.getApplication()?.let { RemoteConfig(it) }

        /** The random source of the remote tests whose flag is unset (e.g. the playback banner). */
        @JvmStatic
        fun getRandom(): java.util.Random = random

        private val random = java.util.Random()
    }
}
