/*
 * Downloads one stored download item into a content URI as WorkManager work, resuming from
 * whatever the file already holds. The companion enqueues or cancels unique work named after the
 * item id. doWork loads the row, allows only scheduled or failed items, marks it DOWNLOADING and
 * goes to the foreground. download then watches the row while transferFile streams the response
 * into the file. The downloadItem field is shared state that every step reads and writes back to
 * the DAO, and its status is what ends the copy loop early; errors are written to the row and
 * turned into failure or a limited number of retries.
 */
package com.garvelin.cast.webvideo.download

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.air.caster.R
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import unnamed.AppUtils
import unnamed.CookieUtils
import unnamed.DownloadItem
import unnamed.DownloadNotifications
import unnamed.DownloadStatus
import unnamed.FileUtils
import unnamed.HostChecker
import unnamed.LocalServer
import unnamed.M3u8ToTsServlet
import unnamed.NetworkUtils
import unnamed.ProxyServlet
import unnamed.UrlUtils

class DownloadWorker(private val appContext: Context, workerParams: WorkerParameters) :
        CoroutineWorker(appContext, workerParams) {

    private val logTag by lazy { DownloadWorker::class.java.simpleName }
    /**
     * Set in doWork before download runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var downloadItem: DownloadItem

    companion object {
        /** Runs the download of the stored item; a download already running for it is replaced. */
        fun enqueue(context: Context, id: Long) {
            val request = OneTimeWorkRequestBuilder<DownloadWorker>().setInputData(workDataOf("KEY_DOWNLOAD_ITEM_ID" to id)).build()
            // The unique name "download-$id" is shared with cancel. With REPLACE, calling
            // enqueue(context, 7) twice cancels the first run, which then sees isStopped inside
            // the copy loop.
            WorkManager.getInstance(context).enqueueUniqueWork("download-$id", ExistingWorkPolicy.REPLACE, request)
        }

        /** Stops the running download of the item (its row is being removed). */
        fun cancel(context: Context, id: Long) {
            WorkManager.getInstance(context).cancelUniqueWork("download-$id")
        }
    }

    /** The stored item as DownloadProgressObserver last saw it (a pause shows here). */
    internal fun setDownloadItem(item: DownloadItem) { downloadItem = item }

    /**
     * Returns null when no notification can be built; doWork then carries on without foreground
     * status.
     */
    private suspend fun createForegroundInfo(): ForegroundInfo? {
        DownloadNotifications.instance.createNotification(true, appContext)?.let {
            return ForegroundInfo(
                    DownloadNotifications.ID,
                    it)
        }
        return null
    }

    private suspend fun download(): Result {
        val observer = DownloadProgressObserver(this)
        val liveDownloadItem = WebVideoCasterApplication.appDao().observeDownloadItem(downloadItem.id)
        try {
            // observeForever must be called on the main thread, so the registration (and its
            // removal below) switches to Dispatchers.Main.
            withContext(Dispatchers.Main) {
                liveDownloadItem.observeForever(observer)
            }
            // transferFile reports its own failures as results, so only unexpected throwables
            // reach the catch below.
            return transferFile()
        } catch (t: Throwable) {
            Log.w(logTag, t)
            // The work fails and its row says so; the app goes on.
            markFailedAndNotify(downloadItem, applicationContext.getString(R.string.io_expection_while_downloading, t.message))
            return Result.failure()
        } finally {
            // Runs on every exit, including failures, so the LiveData does not keep the observer
            // and this worker after the run ends.
            withContext(Dispatchers.Main) {
                liveDownloadItem.removeObserver(observer)
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun transferFile(): Result {
        if (NetworkUtils.isDownloadOnWifiOnly() && !CookieUtils.isWifiConnected(applicationContext)) {
            markFailedAndNotify(downloadItem,
                    applicationContext.getString(R.string.you_must_connect_to_wifi))
            return Result.failure()
        }

        Log.i(logTag, "Going to download ${downloadItem.id} with status ${downloadItem.status}")

        // Clears the previous run's message so that markFailedAndNotify, which only replaces a
        // blank message, records the first error of this run.
        downloadItem.errorMessage = null
        WebVideoCasterApplication.appDao().updateDownloadItems(downloadItem)

        var url = downloadItem.url
        val isLocalTemp = url.startsWith(M3u8ToTsServlet.getServerPlusPrefix())
        val client = CookieUtils.createClient()
        val requestBuilder = Request.Builder()
        val headers = downloadItem.headers
        var needsHeaders = false
        // Three routes: the local temp server, loopback and LAN URLs are fetched directly with no
        // extra headers. A private host is fetched directly with the item's headers and cookies.
        // Any other URL is rewritten through ProxyServlet.proxyUrl, which is handed the headers,
        // and no headers are added to the request here.
        if (!isLocalTemp && (!url.startsWith(LocalServer.loopbackAddressPrefix()) && !url.startsWith(LocalServer.lanAddressPrefix()))) {
            if (HostChecker.isPrivate(UrlUtils.host(url))) {
                needsHeaders = true
            } else {
                url = ProxyServlet.proxyUrl(url, headers, false, null)
            }
        }
        // Runs before the copy loop below, so the map it leaves is what the private-host path
        // sends.
        WebVideoCasterApplication.prepareHeaders(headers)

        if (needsHeaders) {
            if (headers != null) {
                for (key in headers.keys) {
                    val value = headers[key]
                    if (value != null) {
                        requestBuilder.header(key, value)
                    }
                }
            }
            // Cookies are looked up for the item's original URL, not for the possibly proxied url.
            val cookies = CookieUtils.getCookies(downloadItem.url)
            if (!cookies.isNullOrBlank()) {
                try {
                    requestBuilder.header("Cookie", cookies)
                } catch (e: IllegalArgumentException) {
                    AppUtils.reportException(e)
                    Log.w(logTag, e)
                }
            }
        }
        if (isLocalTemp) {
            requestBuilder.header("User-Agent", "wvc_download_UA")
        }
        val filePath = downloadItem.file
        // Mode "wa" opens the document for writing in append mode. Existing bytes stay and new
        // ones go after them, which the Range resume below relies on.
        val fd: ParcelFileDescriptor? = if (!filePath.startsWith("content://")) {
            markFailedAndNotify(downloadItem, applicationContext.getString(R.string.not_content_file_path))
            null
        } else {
            try {
                applicationContext.contentResolver.openFileDescriptor(Uri.parse(filePath), "wa")
            } catch (se: SecurityException) {
                Log.w(logTag, se)
                markFailedAndNotify(downloadItem, applicationContext.getString(R.string.permission_denied))
                null
            } catch (fe: FileNotFoundException) {
                Log.w(logTag, fe)
                markFailedAndNotify(downloadItem,
                        applicationContext.getString(R.string.io_expection_while_downloading, fe.message))
                null
            }
        }
        if (fd == null) {
            // The specific message recorded just above stays unless FileUtils.isEmptyMessage
            // accepts this text. Either way this ends in failure, not retry.
            return failDownload(applicationContext.getString(R.string.not_content_file_path))
        }

        try {
            fd.use { descriptor ->
                var startFrom = descriptor.statSize
                // Files of 0 to 2 bytes send no Range. A 1- or 2-byte file then gets a non-206
                // answer and is truncated below, so it restarts from zero.
                if (startFrom > 2) {
                    Log.i(logTag, "Requesting byte start $startFrom")
                    requestBuilder.header("Range", "bytes=$startFrom-")
                }
                requestBuilder.url(url)
                Log.i(logTag, "Download starting for ${downloadItem.url}:${downloadItem.id}")
                val response = client.newCall(requestBuilder.build()).execute()
                Log.i(logTag, "Got code ${response.code}")
                // Non-2xx answers close the body, mark the row failed and ask for a retry while
                // attempts remain.
                if (!response.isSuccessful) {
                    Log.w(logTag, "bad code for ${downloadItem.url}")
                    response.body?.close()
                    markFailedAndNotify(downloadItem,
                            applicationContext.getString(R.string.bad_server_response, response.code.toString()))
                    return getRetryResult()
                }
                val body = response.body
                if (body == null) {
                    Log.w(logTag, "Null body for ${downloadItem.url}")
                    markFailedAndNotify(downloadItem, applicationContext.getString(R.string.empty_server_response))
                    return getRetryResult()
                }
                body.use {
                    body.byteStream().use { input ->
                        val out = FileOutputStream(descriptor.fileDescriptor)
                        if (!FileUtils.isUsable(out)) {
                            Log.w(logTag, "Output stream is null for $filePath")
                            return failDownload(applicationContext.getString(R.string.unable_to_write_file))
                        }
                        out.use { output ->
                            // A server that ignores the Range answers with the whole resource (not
                            // 206), which replaces what is on disk instead of following it.
                            if (startFrom > 0 && response.code != 206) {
                                output.channel.truncate(0)
                                startFrom = 0
                            }
                            val contentLength = response.header("Content-Length")
                            val contentRange = response.header("Content-Range")
                            Log.i(logTag, "Received range $contentRange")
                            // toLongOrNull yields null for a value such as "abc", and then no
                            // content length is saved.
                            val length = if (!contentLength.isNullOrBlank()) {
                                val trimmedLength = contentLength.trim()
                                val parsedLength = trimmedLength.toLongOrNull()
                                Log.i(logTag, "${downloadItem.url} $contentLength $trimmedLength $parsedLength")
                                parsedLength
                            } else {
                                null
                            }
                            if (length != null) {
                                // A 206's Content-Length counts only the remaining part, so the
                                // offset is added. For example, 1000 bytes on disk plus a length
                                // of 4000 gives 5000. After a truncation startFrom is 0, and the
                                // total is just the length.
                                saveDownloadedBytes(length + startFrom)
                            } else {
                                Log.i(logTag, "${downloadItem.url} DID NOT SET $contentLength $length")
                            }
                            val buffer = ByteArray(128 * 1024)
                            var progressTS = System.currentTimeMillis()
                            val startTime = System.currentTimeMillis()
                            var downBytes: Long = 0
                            var read: Int
                            try {
                                // read returns -1 at end of stream; the > 0 test also stops on a
                                // zero-byte read.
                                while (input.read(buffer).also { read = it } > 0) {
                                    // Cancelled work (a removed download) writes nothing more and leaves the row alone.
                                    if (isStopped) {
                                        return Result.failure()
                                    }
                                    output.write(buffer, 0, read)
                                    downBytes += read.toLong()
                                    val currentTS = System.currentTimeMillis()
                                    // Progress goes to the database at most about once a second.
                                    // The first save comes more than 1000 ms after startTime, so
                                    // the whole-second divisor in the log is at least 1.
                                    if (progressTS + 1000 < currentTS) {
                                        // Counts from the start of the file, including bytes kept
                                        // from an earlier run.
                                        downloadItem.downloadedBytes = startFrom + downBytes
                                        WebVideoCasterApplication.appDao().updateDownloadItems(downloadItem)
                                        progressTS = System.currentTimeMillis()
                                        Log.i(logTag, "Progress for ${downloadItem.id} " + downloadItem.progress + " - ${downBytes / ((System.currentTimeMillis() - startTime) / 1000)}")
                                    }
                                    // A status change on the row, such as a pause, ends the copy.
                                    // The bytes written so far stay in the file for the next
                                    // resume.
                                    if (downloadItem.status != DownloadStatus.DOWNLOADING) {
                                        Log.w(logTag, "Download item status changed to ${downloadItem.status}")
                                        break
                                    }
                                }
                            } catch (e: IllegalArgumentException) {
                                Log.w(logTag, e)
                                // Wrapped so the outer IOException handler records it and returns
                                // a retry result.
                                throw IOException(e)
                            }

                            // Status is still DOWNLOADING only when the stream ran to its end
                            // without a break.
                            if (downloadItem.status == DownloadStatus.DOWNLOADING) {
                                //Now we check if it is paused, failed or final complete
                                downloadItem.status = DownloadStatus.COMPLETE
                                WebVideoCasterApplication.appDao().updateDownloadItems(downloadItem)
                                return Result.success()
                            }
                            // Reached after a status-change break. markFailedAndNotify keeps a
                            // PAUSED status and only stores the message. A retry run then stops at
                            // doWork's status check unless the row is back to WORK_SCHEDULED or
                            // FAILED.
                            markFailedAndNotify(downloadItem,
                                    applicationContext.getString(R.string.unknown_error_downloading_file))
                            return getRetryResult()
                        }
                    }
                }
            }
        } catch (ioe: IOException) {
            Log.w(logTag, ioe)
            markFailedAndNotify(downloadItem, applicationContext.getString(R.string.io_expection_while_downloading,
                    ioe.message))
            return getRetryResult()
        }
    }

    /**
     * runAttemptCount starts at 0, so runs numbered 0 through 10 ask WorkManager to retry, and the
     * run numbered 11 returns failure.
     */
    private fun getRetryResult(): Result = if (runAttemptCount <= 10) {
        Result.retry()
    } else {
        Result.failure()
    }

    /**
     * Always failure, never retry; used where another attempt would meet the same problem.
     */
    private suspend fun failDownload(error: String): Result {
        markFailedAndNotify(downloadItem, error)
        return Result.failure()
    }


    /**
     * Stores the expected final file size, with the current time, through the DAO's timed update.
     */
    private suspend fun saveDownloadedBytes(total: Long) {
        downloadItem.contentLength = total
        WebVideoCasterApplication.appDao().updateDownloadItemAndTimeAsync(downloadItem, System.currentTimeMillis())
    }

    /**
     * The first message of a run wins, unless FileUtils.isEmptyMessage accepts the new one. A
     * PAUSED item keeps its status so a pause is not turned into a failure, while any other status
     * becomes FAILED. The row is saved in either case.
     */
    private suspend fun markFailedAndNotify(downloadItem: DownloadItem, error: String) {
        if (downloadItem.errorMessage.isNullOrBlank() || FileUtils.isEmptyMessage(error)) {
            downloadItem.errorMessage = error
        }
        if (downloadItem.status != DownloadStatus.PAUSED) {
            downloadItem.status = DownloadStatus.FAILED
        }
        WebVideoCasterApplication.appDao().updateDownloadItems(downloadItem)
    }

    private suspend fun setDownloadStatus(downloadItem: DownloadItem, downloadStatus: DownloadStatus) {
        downloadItem.status = downloadStatus
        WebVideoCasterApplication.appDao().updateDownloadItems(downloadItem)
    }

    override suspend fun doWork(): Result {
        // -1 means the input data lacks the id that enqueue puts there.
        val downloadItemID = inputData.getLong("KEY_DOWNLOAD_ITEM_ID", -1L)
        if (downloadItemID == -1L) {
            return Result.failure()
        }
        val storedItem = WebVideoCasterApplication.appDao().getDownloadItemAsync(downloadItemID)
        // Only WORK_SCHEDULED or FAILED rows may start. A missing row, or one that is already
        // downloading, paused or complete, ends the work without changing the row.
        if (storedItem == null || !(storedItem.status == DownloadStatus.WORK_SCHEDULED || storedItem.status == DownloadStatus.FAILED)) {
            Log.w(logTag, "Download item missing $downloadItemID or status was not right ${storedItem?.status}")
            return Result.failure()
        }

        downloadItem = storedItem
        // Must come before download, because the copy loop stops as soon as the status is anything
        // but DOWNLOADING.
        setDownloadStatus(storedItem, DownloadStatus.DOWNLOADING)

        val result: Result
        try {
            val foregroundInfo = createForegroundInfo()
            if (foregroundInfo != null) {
                setForeground(foregroundInfo)
            } else {
                Log.w(logTag, "Unable to start notification, will probably fail.")
            }
            result = download()
            Log.i(logTag, "Download result $result")
        } catch (t: Throwable) {
            // The notification is finished on both the thrown and the normal path, and the
            // throwable is then rethrown to WorkManager.
            DownloadNotifications.instance.finish()
            throw t
        }
        DownloadNotifications.instance.finish()
        return result
    }

}
