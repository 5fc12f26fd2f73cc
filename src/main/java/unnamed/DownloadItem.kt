package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A download: the file it writes, where it comes from and how far it is. */
@Entity
data class DownloadItem(@PrimaryKey(autoGenerate = true) val id: Long, val file: String, val url: String, val fileType: FileType,
                        val webPageAddress: String?, val userAgent: String?, val referrer: String?, var status: DownloadStatus,
                        var errorMessage: String?, var added: Long, var updated: Long) {
    /** Request headers for the download, e.g. Referer and Cookie. */
    var headers: MutableMap<String, String>? = null
    var downloadedBytes: Long = 0
    var contentLength: Long = -1

    /** Percent done, 0 while the length is unknown. */
    val progress: Int
        get() = if (contentLength > 0) (downloadedBytes * 100 / contentLength).toInt() else 0
}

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
