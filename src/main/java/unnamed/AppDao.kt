/*
 * Declares the Room queries for playlists, their items, played media, download items and SAF
 * roots. Room generates the SQL-backed bodies, and the few methods written out here combine those
 * calls inside transactions. For example, they number new playlist items after the current last
 * one, or step to the next or previous item by position. Reads come in several forms: blocking
 * calls for worker threads, suspend calls, LiveData streams that re-emit when their tables change,
 * and a paging factory.
 */
package unnamed

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.util.Locale

@Dao
interface AppDao {
    /**
     * Returns null when no playlist has this id.
     */
    @Query("SELECT * FROM playlist where id = :playlistID")
    fun getPlaylist(playlistID: Long): Playlist?

    @Query("UPDATE Playlist SET autoRemovePlayed=:checked WHERE id = :id")
    fun setAutoRemovePlayed(id: Long, checked: Boolean)

    @Query("UPDATE Playlist SET title=:newName WHERE id = :id")
    fun renamePlaylist(id: Long, newName: String?)

    @Query("DELETE from playlist where id = :id")
    fun deletePlaylist(id: Long)

    /**
     * With REPLACE, a playlist whose primary key already exists overwrites the stored row, and the
     * returned Long is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlaylist(playlist: Playlist): Long

    /**
     * This paging factory and the LiveData below both sort by title ascending, so paged and
     * observed lists show the same order.
     */
    @Query("SELECT * FROM playlist ORDER BY title ASC")
    fun getPlaylistsFactory(): DataSource.Factory<Int, Playlist?>?

    @Query("SELECT * FROM playlist ORDER BY title ASC")
    fun observePlaylists(): LiveData<List<Playlist?>?>

    /**
     * Returns the item with the highest position in the playlist, or null if it has none;
     * replacePlaylistItems numbers new items from this.
     */
    @Query("SELECT * FROM PlaylistItem WHERE playlistID = :playlistID ORDER BY position DESC LIMIT 1  ")
    fun getLastPlaylistItem(playlistID: Long): PlaylistItem?

    @Query("SELECT * from playlist where id = :id LIMIT 1")
    fun observePlaylist(id: Long): LiveData<Playlist?>?

    @Query("SELECT count(*) FROM PlayedMedia WHERE lastPosition > 60000 OR duration < 0")
    fun observeIncompletePlayedMediaCount(): LiveData<Int?>?

    @Query("SELECT count(*) FROM PlayedMedia WHERE lastPosition > 60000 OR duration < 0")
    suspend fun countIncompletePlayedMediaAsync(): Int

    // Numbers the items so that they follow the current last item of their playlist.
    @Transaction
    fun replacePlaylistItems(playlistItems: List<PlaylistItem>) {
        // Starts at 0 for a playlist that has no items yet.
        var position = 0
        // Only the first item's playlistID is read, so every item is numbered as part of that
        // playlist; the list must not be empty, because index 0 of an empty list throws.
        val lastPlaylistItem = getLastPlaylistItem(playlistItems[0].playlistID)
        if (lastPlaylistItem != null) {
            // Example: if the last item sits at position 4, three new items get 5, 6 and 7; with
            // no existing items they get 0, 1 and 2.
            position = lastPlaylistItem.position + 1
        }
        for (playlistItem in playlistItems) {
            // Overwrites any position the caller set, following list order.
            playlistItem.position = position++
        }
        // Runs in the same transaction as the lookup, so reading the last position and inserting
        // commit together.
        insertPlaylistItems(playlistItems)
    }

    /**
     * REPLACE overwrites existing rows with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlaylistItems(playlistItems: List<PlaylistItem>)

    /**
     * Ascending position is the order that findNextItem and findPreviousItem walk.
     */
    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID ORDER BY position ASC")
    fun observePlaylistItems(playlistID: Long): LiveData<List<PlaylistItem?>?>

    @Query("DELETE from PlaylistItem where id = :id")
    fun deletePlaylistItem(id: Long)

    /**
     * Several rows may share a video address; ORDER BY updated DESC LIMIT 1 returns the most
     * recently updated one, and the suspend and LiveData variants below run the same query.
     */
    @WorkerThread
    @Query("SELECT * FROM PlayedMedia WHERE videoAddress=:videoAddress ORDER BY updated DESC LIMIT 1")
    fun getPlayedMediaByVideoAddress(videoAddress: String): PlayedMedia?

    @Query("SELECT * FROM PlayedMedia WHERE videoAddress=:videoAddress ORDER BY updated DESC LIMIT 1")
    suspend fun getPlayedMediaByVideoAddressAsync(videoAddress: String): PlayedMedia?

    @Query("SELECT * FROM PlayedMedia WHERE videoAddress=:videoAddress ORDER BY updated DESC LIMIT 1")
    fun observePlayedMediaByVideoAddress(videoAddress: String): LiveData<PlayedMedia?>

    /**
     * Unlike the video-address lookups, this returns every matching row, in no set order.
     */
    @Query("SELECT * FROM PlayedMedia WHERE webPageAddress=:webPageAddress ")
    suspend fun getPlayedMediaByWebPageAsync(webPageAddress: String): List<PlayedMedia?>?

    @Query("SELECT * FROM PlayedMedia WHERE UPPER(title) LIKE :query OR UPPER(videoAddress) LIKE :query OR UPPER(pageTitle) LIKE :query OR UPPER(webPageAddress) LIKE :query ORDER BY updated DESC ")
    fun searchPlayedMedia(query: String?): LiveData<List<PlayedMedia?>?>?

    @Query("DELETE FROM DownloadItem")
    suspend fun deleteAllDownloadItemsAsync()

    @Query("DELETE FROM PlayedMedia")
    suspend fun deleteAllPlayedMediaAsync()

    @Query("DELETE FROM PlaylistItem")
    suspend fun deleteAllPlaylistItemsAsync()

    @Query("DELETE FROM Playlist")
    suspend fun deleteAllPlaylistsAsync()

    /**
     * Deletes by primary key and returns how many rows were removed.
     */
    @Delete
    suspend fun deleteDownloadItemsAsync(items: Array<DownloadItem>): Int

    @Delete
    suspend fun deletePlayedMediaAsync(playedMedia: PlayedMedia)

    @Delete
    fun delete(playlistItem: PlaylistItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownloadItemsAsync(items: Array<DownloadItem>)

    /**
     * Blocking variant for worker threads; REPLACE overwrites rows whose primary key already
     * exists.
     */
    @WorkerThread
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlayedMedia(vararg items: PlayedMedia)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlayedMediaAsync(vararg items: PlayedMedia)

    @Query("SELECT * FROM SAF_Root ORDER BY title ASC")
    fun observeSafRoots(): LiveData<List<SafRoot?>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSafRoot(safRoot: SafRoot)

    @Delete
    suspend fun deleteSafRootAsync(safRoot: SafRoot)

    @Query("SELECT * FROM DownloadItem where id = :id")
    suspend fun getDownloadItemAsync(id: Long): DownloadItem?

    @Query("SELECT * FROM SAF_Root ORDER BY title ASC")
    fun getSafRoots(): List<SafRoot?>?

    @Query("SELECT * FROM DownloadItem where id = :id")
    fun observeDownloadItem(id: Long): LiveData<DownloadItem?>

    /**
     * Stamps added with the current time before each update, which moves these items to the top of
     * lists sorted by added DESC. All updates share one transaction, so a null element throws at
     * the !! and aborts the whole batch.
     */
    @Transaction
    suspend fun updateDownloadItems(vararg items: DownloadItem?) {
        for (item in items) {
            item!!.added = System.currentTimeMillis()
            updateDownloadItemAsync(item)
        }
    }

    /**
     * Works like updateDownloadItems for a single item, but also sets updated to the caller's
     * time; item must not be null.
     */
    @Transaction
    suspend fun updateDownloadItemAndTimeAsync(item: DownloadItem?, time: Long) {
        item!!.added = System.currentTimeMillis()
        item.updated = time
        updateDownloadItemAsync(item)
    }

    /**
     * Matches rows by primary key; items with no stored row are skipped without error.
     */
    @Transaction
    @Update
    fun updatePlaylistItems(vararg items: PlaylistItem)

    @Transaction
    @Update
    suspend fun updatePlaylistItemsAsync(vararg items: PlaylistItem)

    @Update
    suspend fun updateDownloadItemAsync(item: DownloadItem)

    /**
     * Both ids must match, so an item id that belongs to another playlist yields null.
     */
    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND id=:id ")
    suspend fun findPlaylistItemAsync(playlistID: Long, id: Long): PlaylistItem?

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND id=:id ")
    fun findPlaylistItem(playlistID: Long, id: Long): PlaylistItem?

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND position<:position ORDER BY position DESC LIMIT 1")
    fun findPreviousItem(playlistID: Long, position: Int): PlaylistItem?

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID AND position>:position ORDER BY position ASC LIMIT 1")
    fun findNextItem(playlistID: Long, position: Int): PlaylistItem?

    @Query("SELECT * FROM playlistitem WHERE playlistID = :playlistID ORDER BY position ASC")
    suspend fun getPlaylistItemsAsync(playlistID: Long): List<PlaylistItem>

    /**
     * If the current item is not found, searching after position -1 returns the lowest
     * non-negative position, so playback restarts at the top. Example: with positions 0, 1 and 2,
     * current 1 gives the item at 2, while current 2 gives null.
     */
    @Transaction
    suspend fun getNextPlaylistItemAsync(playlistID: Long, id: Long): PlaylistItem? {
        val currentItem = findPlaylistItemAsync(playlistID, id)
        return if (currentItem != null) findNextItem(playlistID, currentItem.position) else findNextItem(
            playlistID,
            -1
        )
    }

    /**
     * Blocking counterpart of getNextPlaylistItemAsync, with the same fall back to the first item.
     */
    @Transaction
    fun findNextPlaylistItem(playlistID: Long, id: Long): PlaylistItem? {
        val currentItem = findPlaylistItem(playlistID, id)
        return if (currentItem != null) findNextItem(playlistID, currentItem.position) else findNextItem(
            playlistID,
            -1
        )
    }

    /**
     * There is no fallback here: an unknown current item yields null, and so does the first item
     * of the list.
     */
    @Transaction
    fun findPreviousPlaylistItem(playlistID: Long, id: Long): PlaylistItem? {
        val currentItem = findPlaylistItem(playlistID, id)
        return if (currentItem != null) findPreviousItem(
            playlistID,
            currentItem.position
        ) else null
    }

    /**
     * Lists the newest added first; the update methods above reset added, which reorders this
     * list.
     */
    @Query("SELECT * FROM DownloadItem ORDER BY added DESC")
    fun observeDownloadItems(): LiveData<List<DownloadItem>>

    @Query("SELECT * FROM DownloadItem ORDER BY added DESC")
    suspend fun getDownloadItemsAsync(): List<DownloadItem>

    // Wraps the trimmed, upper-cased query in wildcards for the LIKE search.
    fun searchPlayedMediaLiveData(query: String?): LiveData<List<PlayedMedia?>?>? {
        // Example: "  cat " becomes "%CAT%". Null or blank input gives "%%", which matches every
        // row with a non-null value in any searched column.
        return searchPlayedMedia("%" + (query?.trim()?.uppercase(Locale.getDefault()) ?: "") + "%")
    }

    /**
     * Removes items before playlists, inside one transaction, so a failure leaves both tables
     * unchanged.
     */
    @Transaction
    suspend fun deleteAllPlaylistsAndItemsAsync() {
        deleteAllPlaylistItemsAsync()
        deleteAllPlaylistsAsync()
    }
}
