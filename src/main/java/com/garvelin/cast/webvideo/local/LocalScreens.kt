/*
 * Two screens for local media: ExplorerActivity browses folders through stacked ExplorerFragments,
 * and LocalVideosActivity lists MediaStore videos through a cursor. Both send taps to the
 * application's player and queue files through queueFile on a background thread. Both offer files
 * to other apps as local-server addresses through openFileWith. Each checks media access in
 * onCreate and recreates itself on any permission answer, so the check runs again.
 */
package com.garvelin.cast.webvideo.local

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import com.garvelin.utils.ads.BaseAdActivity
import unnamed.ActivityUtils
import unnamed.AppUtils
import unnamed.LocalVideosAdapter
import unnamed.Playlist
import unnamed.PlaylistItem
import unnamed.VideoListener
import unnamed.WebVideo

/** The explorer screen: a folder (the intent's EXTRA_FOLDER, else the shared storage) in an ExplorerFragment. */
class ExplorerActivity : BaseAdActivity(), ExplorerFragment.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupAds()
        requestMediaAccess(this)
        // After recreation the fragment manager restores the shown fragment and its back stack, so
        // adding the first folder again would stack a duplicate.
        if (savedInstanceState == null) {
            // The first folder is not put on the back stack, so Back from it leaves the activity.
            showFolder(intent.getStringExtra(EXTRA_FOLDER) ?: Environment.getExternalStorageDirectory().absolutePath, false)
        }
    }

    /** Each folder opened from the list goes on the back stack, so Back returns to the one before. */
    private fun showFolder(path: String, back: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(android.R.id.content, ExplorerFragment.newInstance(path))
        if (back) transaction.addToBackStack(path)
        transaction.commit()
    }

    /**
     * This is null when the content area holds no ExplorerFragment, for example before the first
     * transaction has run.
     */
    override fun getMaxAdapter(): MaxRecyclerAdapter? =
        (supportFragmentManager.findFragmentById(android.R.id.content) as? ExplorerFragment)?.maxAdapter

    override fun onItemClicked(webVideo: WebVideo, path: String, poster: AppCompatImageView) =
        AppUtils.getApplication().playVideo(webVideo)

    override fun onAddToQueue(webVideo: WebVideo, path: String) = queueFile(webVideo, path)

    override fun onOpenWith(webVideo: WebVideo, source: WebVideo.OtherSource) = openFileWith(this, source)

    /**
     * isShortcut is not used, so going up through the parent shortcut also pushes an entry, and
     * Back then returns to the child folder.
     */
    override fun onFolderClicked(path: String, isShortcut: Boolean) = showFolder(path, true)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Recreating rebuilds the screen, so the folder is listed again with whatever access is
        // now granted.
        recreate()
    }

    override fun isYouTubeShowing() = false

    companion object {
        const val EXTRA_FOLDER = "folder"
    }
}

/** The device's videos (MediaStore, newest first) in a LocalVideosAdapter. */
class LocalVideosActivity : BaseAdActivity(), VideoListener {
    override var adapter: MaxRecyclerAdapter? = null
    private var cursor: Cursor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupAds()
        val recycler = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@LocalVideosActivity) }
        setContentView(recycler)
        // Path, duration, modification date and size: the columns the adapter reads, in its order.
        val cursor = (if (requestMediaAccess(this)) contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.SIZE), null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC") else null)
            ?: MatrixCursor(arrayOf(MediaStore.Video.Media.DATA))
        // Without access, or when the query returns null, an empty cursor with only the path
        // column takes its place, and the list is empty. The cursor is kept so that onDestroy can
        // close it.
        this.cursor = cursor
        adapter = MaxRecyclerAdapter(LocalVideosAdapter(this, recycler, cursor, this))
        recycler.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        cursor?.close()
    }

    override fun play(webVideo: WebVideo, path: String, poster: AppCompatImageView) =
        AppUtils.getApplication().playVideo(webVideo)

    override fun addToQueue(webVideo: WebVideo, path: String) = queueFile(webVideo, path)

    override fun openWith(webVideo: WebVideo, source: WebVideo.OtherSource) = openFileWith(this, source)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        recreate()
    }

    override fun isYouTubeShowing() = false
}

/** True when the app may read the device's media; else asks for it (the screen reloads on the answer). */
private fun requestMediaAccess(activity: Activity): Boolean {
    // Android 13 and later grant video reading through READ_MEDIA_VIDEO, while older versions use
    // READ_EXTERNAL_STORAGE.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE
    // Before Android 6, permissions are granted at install, so no runtime check is needed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true
    // Neither onRequestPermissionsResult checks the request code 0; both simply recreate the
    // screen.
    activity.requestPermissions(arrayOf(permission), 0)
    return false
}

/** The queue is the playlist QUEUE_ID; a file goes to its end. */
private fun queueFile(webVideo: WebVideo, path: String) = ActivityUtils.runInBackground {
    val dao = WebVideoCasterApplication.appDao()
    // The queue playlist is created on first use under the fixed id, so later items find it.
    if (dao.getPlaylist(QUEUE_ID) == null) dao.insertPlaylist(Playlist(QUEUE_ID, "Queue", false))
    dao.replacePlaylistItems(listOf(PlaylistItem(0, QUEUE_ID, 0, webVideo.title, path)))
}

private const val QUEUE_ID = 1L

/** Offers the file to other apps, as the local server's address of it (/file/<path>). */
private fun openFileWith(activity: Activity, source: WebVideo.OtherSource) {
    // Uri.encode leaves only "/" unescaped, so folders stay path segments: "/sdcard/My Movie.mp4"
    // becomes "/file/sdcard/My%20Movie.mp4" before toAbsoluteUrl makes it a full address.
    val address = AppUtils.getApplication().toAbsoluteUrl("/file" + Uri.encode(source.url, "/"))
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(address), source.mimeType.ifEmpty { "video/*" })
    activity.startActivity(Intent.createChooser(view, null))
}
