package unnamed

/** A poster image of a media item. */
data class PosterImage(val url: String)
