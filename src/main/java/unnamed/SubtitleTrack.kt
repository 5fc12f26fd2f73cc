package unnamed

/** An audio or subtitle track that a receiver reports for its media; `current` marks the one in use. */
data class SubtitleTrack(val track: String, val language: String, val name: String, val current: Boolean)
