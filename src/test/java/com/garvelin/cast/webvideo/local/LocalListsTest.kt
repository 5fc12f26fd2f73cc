/*
 * Runs two list screens over real files in a temporary folder: ExplorerActivity browses a folder
 * given in its intent, and LocalVideosActivity reads rows from a content provider registered under
 * the authority media. The Videos provider answers each query with a cursor built from the shared
 * rows list, so a test fills rows before the screen queries. Some results arrive after setup, so
 * waitFor idles the main looper until a condition holds, while texts and row read the row views
 * the RecyclerView currently has attached. Playback goes through app.playingVideo and its next and
 * previous calls, run inside runBlocking.
 */
package com.garvelin.cast.webvideo.local

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.air.caster.R
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ImagesNextPreviousHandler
import unnamed.LocalVideoNavigator
import unnamed.PlayedMedia
import java.io.File

/** The file explorer and the local videos list, started as screens over a temporary folder and a MediaStore cursor. */
@RunWith(RobolectricTestRunner::class)
class LocalListsTest {
    /** The device's video store: the rows the test puts in (path, duration, modification date, size). */
    class Videos : ContentProvider() {
        /**
         * Every query ignores its uri, projection, selection and sort order and returns all of
         * rows.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = cursor(rows)
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the provider, not the test.
         */
        var rows = listOf<File>()
        /**
         * Each file becomes one row with a fixed duration of 5000 ms, shown as 0:05 in the list,
         * and a modification date of 0.
         */
        fun cursor(files: List<File>) = MatrixCursor(arrayOf("_data", "duration", "date_modified", "size")).apply {
            files.forEach { addRow(arrayOf(it.path, 5_000L, 0L, it.length())) }
        }
    }

    private val app = RuntimeEnvironment.getApplication() as WebVideoCasterApplication
    /**
     * A new folder for each test, deleted in tearDown; root sits two levels below it so the
     * explorer has a parent entry to show.
     */
    private val dir = createTempDir()
    private val root = File(dir, "lib/root")

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    private fun file(name: String) = File(root, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is checked before the deadline, so one that already holds never fails.
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Only attached children are read, so rows scrolled out of view are missing; a row without
     * that view gives null.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    private fun RecyclerView.row(title: String) = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.videoTitle)!!.text == title }

    @Test
    fun explorerListsFolderAndPlaysFromIt() {
        val movie = file("a.mp4")
        listOf("b.mp3", "c.jpg", "notes.txt", "Movies/d.mkv", "Movies/e.mp4").forEach { file(it) }
        // The test expects the 60000 and 120000 of this played record to show as 1:00 / 2:00 for
        // a.mp4.
        runBlocking { WebVideoCasterApplication.appDao().insertPlayedMediaAsync(PlayedMedia(0, movie.absolutePath, "a", null, null, 60_000, 120_000, 1)) }
        val activity = Robolectric.buildActivity(ExplorerActivity::class.java,
            Intent().putExtra(ExplorerActivity.EXTRA_FOLDER, root.path)).setup().get()
        fun list() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView

        waitFor("progress of a.mp4") { "1:00 / 2:00" in list().texts(R.id.recentProgress) }
        // The parent entry comes first, then the folder, then files by name; notes.txt is listed
        // too but dimmed to alpha 0.54.
        assertEquals(listOf("../${dir.name}/lib", "Movies", "a.mp4", "b.mp3", "c.jpg", "notes.txt"),
            list().texts(R.id.videoTitle))
        assertEquals(0.54f, list().row("notes.txt").alpha)

        list().row("Movies").performClick()
        // drop(1) skips the parent entry at the top of the new folder.
        waitFor("Movies") { list().texts(R.id.videoTitle).drop(1) == listOf("d.mkv", "e.mp4") }
        list().row("d.mkv").performClick()
        val playing = app.playingVideo!!
        assertEquals("d", playing.title)
        // The title drops the extension, while the source url is the file's absolute path.
        assertEquals(File(root, "Movies/d.mkv").absolutePath, playing.getOtherSource(0)!!.url)
        runBlocking {
            assertFalse(playing.hasPrevious())
            playing.playNext(false)
            assertEquals("e", app.playingVideo!!.title)
            assertFalse(app.playingVideo!!.hasNext())
        }
    }

    /** A file row scrolled into a reused row shows the placeholder until its own thumbnail comes, not the last file's. */
    @Test
    fun explorerRowsScrolledIntoViewDropTheLastThumbnail() {
        (10..49).forEach { file("v$it.mp4") }
        val activity = Robolectric.buildActivity(ExplorerActivity::class.java,
            Intent().putExtra(ExplorerActivity.EXTRA_FOLDER, root.path)).setup().get()
        val list = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        shadowOf(Looper.getMainLooper()).idle()
        fun posters() = (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(R.id.videoPoster)!! }
        // each shown row with a thumbnail, as a finished load leaves it
        val thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        posters().forEach { it.setImageBitmap(thumbnail) }
        // the loads the scroll starts have not come yet
        list.scrollBy(0, 10_000)
        assertEquals("v49.mp4", list.texts(R.id.videoTitle).last())
        // No reused row may still hold the bitmap set above, since the loads for the new rows have
        // not finished.
        assertTrue(posters().none { (it.drawable as? BitmapDrawable)?.bitmap === thumbnail })
    }

    @Test
    fun localVideosListCursorAndWalkIt() {
        rows = listOf(file("x.mp4"), file("y.mkv"), file("z.webm"))
        // Both are set before the screen is built, which queries the provider under media.
        Robolectric.setupContentProvider(Videos::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        val activity = Robolectric.buildActivity(LocalVideosActivity::class.java).setup().get()
        val list = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("x.mp4", "y.mkv", "z.webm"), list.texts(R.id.videoTitle))
        assertEquals(listOf("mp4", "mkv", "webm"), list.texts(R.id.videoType))
        assertEquals("0:05", list.texts(R.id.recentProgress)[0])

        list.row("y.mkv").performClick()
        waitFor("y playing") { app.playingVideo?.title == "y" }
        runBlocking {
            app.playingVideo!!.playNext(false)
            assertEquals("z", app.playingVideo!!.title)
            assertFalse(app.playingVideo!!.hasNext())
            // Two steps back from z reach x, the first row, so there is no previous.
            app.playingVideo!!.playPrevious()
            app.playingVideo!!.playPrevious()
            assertEquals("x", app.playingVideo!!.title)
            assertFalse(app.playingVideo!!.hasPrevious())

            val images = ImagesNextPreviousHandler(cursor(rows), 2)
            assertEquals(rows[1].absolutePath, images.previous().getOtherSource(0)!!.url)
            // An empty cursor: nothing before or after, and nothing thrown.
            for (empty in listOf(LocalVideoNavigator(cursor(emptyList()), 0), ImagesNextPreviousHandler(cursor(emptyList()), 0))) {
                assertFalse(empty.hasNext() || empty.hasPrevious())
            }
        }
    }
}
