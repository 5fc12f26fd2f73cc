package unnamed

import androidx.room.ColumnInfo
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import org.json.JSONObject

/** The app's own store (Room): playlists and their items, played media, downloads and SAF roots. */
@Database(entities = [Playlist::class, PlaylistItem::class, PlayedMedia::class, DownloadItem::class, SafRoot::class],
    version = 1, exportSchema = false)
@TypeConverters(AppConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
}

@Entity
data class Playlist(@PrimaryKey(autoGenerate = true) val id: Long, val title: String?, val autoRemovePlayed: Boolean)

/** A media item of a playlist, kept in the order of its position. */
@Entity
data class PlaylistItem(@PrimaryKey(autoGenerate = true) val id: Long, val playlistID: Long, var position: Int,
                        val title: String?, val videoAddress: String)

/** What was played and how far: the position and duration in milliseconds, when it was last played. */
@Entity
data class PlayedMedia(@PrimaryKey(autoGenerate = true) val id: Long, val videoAddress: String, val title: String?,
                       val pageTitle: String?, val webPageAddress: String?,
                       @ColumnInfo(name = "lastPosition") val position: Long, val duration: Long,
                       @ColumnInfo(name = "updated") val lastPlayed: Long)

/** A storage folder the user granted through the storage access framework. */
@Entity(tableName = "SAF_Root")
data class SafRoot(@PrimaryKey val uri: String, val title: String?)

class AppConverters {
    @TypeConverter
    fun fromStatus(status: DownloadStatus): Int = status.value

    @TypeConverter
    fun toStatus(value: Int): DownloadStatus = DownloadStatus.fromValue(value)

    @TypeConverter
    fun fromFileType(type: FileType): Int = type.value

    @TypeConverter
    fun toFileType(value: Int): FileType = FileType.fromValue(value)

    @TypeConverter
    fun fromHeaders(headers: MutableMap<String, String>?): String? = headers?.let { JSONObject(it).toString() }

    @TypeConverter
    fun toHeaders(value: String?): MutableMap<String, String>? = value?.let { text ->
        val json = JSONObject(text)
        json.keys().asSequence().associateWithTo(LinkedHashMap()) { json.getString(it) }
    }
}
