package com.garvelin.cast.webvideo

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.EditText
import android.widget.ListView
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.air.caster.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.DownloadItem
import unnamed.DownloadStatus

/** Downloads from the downloads screen: the worker runs through WorkManager against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /** The storage-access-framework documents the screen is given: files of a temporary folder. */
    class Documents : ContentProvider() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        lateinit var dir: File
    }

    private val data = Random(7).nextBytes(600_000)
    private val ranges = mutableListOf<String?>()
    private val gate = CountDownLatch(1)
    private val hungUp = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val asked = exchange.requestHeaders.getFirst("Range")
            synchronized(ranges) { ranges.add(asked) }
            // "/whole.bin" ignores the Range, as some servers do: 200 and the whole file
            val range = asked.takeUnless { exchange.requestURI.path == "/whole.bin" }
            if (exchange.requestURI.path == "/error.bin") {
                exchange.sendResponseHeaders(500, -1)
                exchange.close()
                return@createContext
            }
            if (exchange.requestURI.path == "/long.bin") {
                // 64 KiB, then (once the test has removed the download) more every 50 ms until the worker hangs up
                // (a closed body reads on for 100 ms before it drops the connection: no end reaches it).
                exchange.sendResponseHeaders(200, 0)
                try {
                    exchange.responseBody.use { out -> out.write(data, 0, 65_536); out.flush(); gate.await(20, TimeUnit.SECONDS); while (true) { out.write(data); Thread.sleep(50) } }
                } catch (e: java.io.IOException) {
                    hungUp.countDown()
                }
                return@createContext
            }
            val start = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-${data.size - 1}/${data.size}")
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (data.size - start).toLong())
            try {
                exchange.responseBody.use { out ->
                    if (exchange.requestURI.path == "/slow.bin" && range == null) {
                        // The first 64 KiB, then nothing until the test has paused the download.
                        out.write(data, 0, 65_536)
                        out.flush()
                        gate.await(20, TimeUnit.SECONDS)
                        out.write(data, 65_536, data.size - 65_536)
                    } else {
                        out.write(data, start, data.size - start)
                    }
                }
            } catch (e: java.io.IOException) {
                // The paused worker closed the connection.
            }
        }
        start()
    }
    private lateinit var activity: DownloadsActivity

    @Before
    fun setUp() {
        dir = createTempDir()
        Robolectric.setupContentProvider(Documents::class.java, "caster.test.documents")
        val app = RuntimeEnvironment.getApplication() as WebVideoCasterApplication
        // A WorkManager of this test's app (the static one would belong to an earlier test's app).
        val configuration = app.workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        gate.countDown()
        server.stop(0)
        dir.deleteRecursively()
    }

    /** Types the address (the path on the test's server), taps Download and answers the file picker with a document. */
    private fun startDownload(path: String, name: String, address: String = "http://127.0.0.1:${server.address.port}$path") {
        activity.findViewById<EditText>(R.id.downloads_url)!!.setText(address)
        activity.findViewById<android.view.View>(R.id.downloads_add)!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://caster.test.documents/$name")))
    }

    private fun item(): DownloadItem? = runBlocking { WebVideoCasterApplication.appDao().getDownloadItemsAsync().firstOrNull() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${item()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Taps the download's row once the screen shows it with the given status. */
    private fun tapRow(status: DownloadStatus) {
        val list = activity.findViewById<ListView>(R.id.downloads_list)!!
        waitFor("row $status") { list.adapter?.count == 1 && list.adapter.getItem(0).toString().contains(" $status ") }
        list.performItemClick(null, 0, 0)
    }

    @Test
    fun downloadRunsToComplete() {
        startDownload("/file.bin", "file.bin")
        waitFor("COMPLETE") { item()?.status == DownloadStatus.COMPLETE }
        assertArrayEquals(data, File(dir, "file.bin").readBytes())
        assertEquals(listOf<String?>(null), ranges)
    }

    @Test
    fun pausedDownloadResumesWithRange() {
        startDownload("/slow.bin", "slow.bin")
        waitFor("first bytes") { File(dir, "slow.bin").length() >= 65_536 && item()?.status == DownloadStatus.DOWNLOADING }
        tapRow(DownloadStatus.DOWNLOADING)
        waitFor("PAUSED") { item()?.status == DownloadStatus.PAUSED }
        // Lets the worker's observer see the pause before the server sends more.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        gate.countDown()
        waitFor("worker stopped") { item()?.errorMessage != null }
        val kept = File(dir, "slow.bin").length()
        assertTrue("kept $kept", kept in 65_536 until data.size)
        assertEquals(DownloadStatus.PAUSED, item()!!.status)

        tapRow(DownloadStatus.PAUSED)
        waitFor("COMPLETE") { item()?.status == DownloadStatus.COMPLETE }
        assertEquals(listOf(null, "bytes=$kept-"), ranges)
        assertArrayEquals(data, File(dir, "slow.bin").readBytes())
    }

    /** A long tap removes a running download's row and stops its worker: it hangs up instead of reading on. */
    @Test
    fun removingARunningDownloadStopsIt() {
        startDownload("/long.bin", "long.bin")
        waitFor("first bytes") { File(dir, "long.bin").length() >= 65_536 && item()?.status == DownloadStatus.DOWNLOADING }
        val list = activity.findViewById<ListView>(R.id.downloads_list)!!
        waitFor("row") { list.adapter?.count == 1 }
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        waitFor("row removed") { item() == null }
        gate.countDown()
        assertTrue("the removed download read on", hungUp.await(20, TimeUnit.SECONDS))
    }

    /** A part on disk whose server ignores the Range (200, the whole file): the file becomes the whole file, not the part and then it. */
    @Test
    fun aServerIgnoringTheRangeReplacesThePart() {
        File(dir, "whole.bin").writeBytes(data.copyOf(1000))
        startDownload("/whole.bin", "whole.bin")
        waitFor("COMPLETE") { item()?.status == DownloadStatus.COMPLETE }
        assertEquals(listOf<String?>("bytes=1000-"), ranges)
        assertArrayEquals(data, File(dir, "whole.bin").readBytes())
    }

    /** An address the worker cannot fetch (not http) fails the download; the app goes on. */
    @Test
    fun anAddressItCannotFetchFails() {
        startDownload("", "file.bin", "ftp://127.0.0.1/file.bin")
        waitFor("FAILED") { item()?.status == DownloadStatus.FAILED }
    }

    @Test
    fun serverErrorEndsFailedWithItsCode() {
        startDownload("/error.bin", "error.bin")
        waitFor("FAILED") { item()?.status == DownloadStatus.FAILED }
        assertEquals(activity.getString(R.string.bad_server_response, "500"), item()!!.errorMessage)
    }
}
