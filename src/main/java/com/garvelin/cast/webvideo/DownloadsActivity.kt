/*
 * Lists the stored downloads from the view model's live data and lets the user steer them. A tap
 * flips a row between paused and scheduled, a long tap removes it, and the add button asks the
 * system file picker for a target document. The picker's answer comes back in onActivityResult,
 * which reads the URL field again and stores a new scheduled item that names both the URL and the
 * chosen document. The items field keeps the last observed list, so list positions map back to
 * download items.
 */
package com.garvelin.cast.webvideo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.air.caster.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.DownloadItem
import unnamed.DownloadStatus
import unnamed.DownloadsActivityViewModel
import unnamed.FileType
import unnamed.MediaUtils
import unnamed.StreamUtils

/**
 * The downloads screen: a new download asks where to save the file (a document of the storage
 * access framework); a tap pauses a running download or resumes a stopped one, a long tap removes it.
 */
class DownloadsActivity : AppCompatActivity() {
    private lateinit var viewModel: DownloadsActivityViewModel
    /**
     * Replaced on each observed emission and empty until the first one, so before then the list
     * has no rows to tap.
     */
    private var items: List<DownloadItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        viewModel = ViewModelProvider(this).get(DownloadsActivityViewModel::class.java)
        val list = findViewById<ListView>(R.id.downloads_list)!!
        viewModel.getDownloads().observe(this) { downloads ->
            items = downloads
            // Each row shows file name, status, progress and error; for example, a URL ending in
            // /clip.mp4 that is downloading at 42% with no error shows "clip.mp4 DOWNLOADING 42%
            // ".
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, downloads.map {
                "${Uri.parse(it.url).lastPathSegment} ${it.status} ${it.progress}% ${it.errorMessage ?: ""}"
            })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            when (item.status) {
                DownloadStatus.WORK_SCHEDULED, DownloadStatus.DOWNLOADING -> {
                    // The item is changed in place and then handed to the view model to store.
                    item.status = DownloadStatus.PAUSED
                    viewModel.updateDownloadItem(item)
                }
                DownloadStatus.PAUSED, DownloadStatus.FAILED -> {
                    // Added again (replacing the row), so the worker starts anew and resumes the file.
                    item.status = DownloadStatus.WORK_SCHEDULED
                    viewModel.addDownloadItem(item)
                }
                else -> {}
            }
        }
        list.setOnItemLongClickListener { _, _, position, _ ->
            CoroutineScope(Dispatchers.Main).launch { viewModel.removeDownload(items[position]) }
            // Returning true consumes the long tap, so no click follows it.
            true
        }
        findViewById<android.view.View>(R.id.downloads_add)!!.setOnClickListener {
            val url = findViewById<EditText>(R.id.downloads_url)!!.text.toString().trim()
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(MediaUtils.getMimeType(StreamUtils.getExtension(url)) ?: "application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, Uri.parse(url).lastPathSegment)
            // The suggested file name is the URL's last path segment, and the MIME type comes from
            // its extension, falling back to application/octet-stream when the extension is not
            // known.
            startActivityForResult(intent, REQUEST_FILE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other requests, a cancelled picker or a missing document URI all leave the
        // downloads untouched.
        if (requestCode != REQUEST_FILE || resultCode != RESULT_OK) return
        val file = data?.data ?: return
        // The URL is read from the field again, so it is whatever text is there when the picker
        // returns.
        val url = findViewById<EditText>(R.id.downloads_url)!!.text.toString().trim()
        val mime = MediaUtils.getMimeType(StreamUtils.getExtension(url)) ?: ""
        // The type follows the MIME prefix: "video/mp4" gives VIDEO, while an unknown extension
        // gives an empty string and so OTHER.
        val type = when {
            mime.startsWith("video") -> FileType.VIDEO
            mime.startsWith("audio") -> FileType.AUDIO
            mime.startsWith("image") -> FileType.IMAGE
            else -> FileType.OTHER
        }
        val now = System.currentTimeMillis()
        // One clock reading fills the first argument and the last two, and the saved document's
        // URI goes in as text.
        viewModel.addDownloadItem(DownloadItem(now, file.toString(), url, type, null, null, null,
            DownloadStatus.WORK_SCHEDULED, null, now, now))
    }

    companion object {
        private const val REQUEST_FILE = 1
    }
}
