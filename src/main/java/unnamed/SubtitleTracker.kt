package unnamed

/** Records the subtitle tracks found with videos (to the app's log). */
object SubtitleTracker {
    @JvmStatic
    fun recordSubtitle(url: String, label: String?) {
        AppUtils.log("Subtitle $url ($label)")
    }
}
