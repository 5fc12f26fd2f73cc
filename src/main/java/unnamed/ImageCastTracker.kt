package unnamed

/** When an image was last cast (kept in the preferences), for the image screen's rules. */
class ImageCastTracker private constructor() {
    @JvmField
    var lastCastTime: Long = DozeSettings.getPreferences(AppUtils.getApplication()).getLong(KEY, -1L)

    fun save() {
        DozeSettings.getPreferences(AppUtils.getApplication()).edit().putLong(KEY, lastCastTime).apply()
    }

    companion object {
        private const val KEY = "last_image_cast_time"
        private var instance: ImageCastTracker? = null

        @Synchronized
        fun getInstance(): ImageCastTracker = instance ?: ImageCastTracker().also { instance = it }
    }
}
