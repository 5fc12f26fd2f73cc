package unnamed

/** A download: the file it writes, where it comes from and how far it is. */
data class DownloadItem(val id: Long, val file: String, val url: String, val fileType: FileType, val webPageAddress: String?,
                        val userAgent: String?, val referrer: String?, var status: DownloadStatus, var errorMessage: String?,
                        var added: Long, var updated: Long)

enum class DownloadStatus(val value: Int) {
    WORK_SCHEDULED(0), DOWNLOADING(1), COMPLETE(2), FAILED(3), PAUSED(4);

    companion object {
        fun fromValue(value: Int): DownloadStatus = values().firstOrNull { it.value == value } ?: FAILED
    }
}

enum class FileType(val value: Int) {
    VIDEO(0), AUDIO(1), IMAGE(2), OTHER(3);

    companion object {
        fun fromValue(value: Int): FileType = values().firstOrNull { it.value == value } ?: OTHER
    }
}
