package unnamed

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's advertising id where the system keeps one in its secure settings, else null. */
class AdvertisingIdProvider {
    suspend fun getAdvertisingId(context: Context): String? = withContext(Dispatchers.IO) {
        Settings.Secure.getString(context.contentResolver, "advertising_id")
    }
}
