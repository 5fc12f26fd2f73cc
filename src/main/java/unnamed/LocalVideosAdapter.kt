/*
 * Binds rows of a cursor of local video files to list or grid items of a RecyclerView, showing the
 * file name, the extension plus any stored resolution, playback progress or duration, and a
 * Glide-loaded thumbnail. Column 0 of the cursor is read as the file path and column 1 as the
 * duration. Played-media records are looked up in the background once per path and kept in a
 * cache, and each found record triggers notifyItemChanged so the row is bound again. Late
 * thumbnail results and placeholders are applied only if the holder still maps to the row it was
 * bound for, translated through listener.adapter's getOriginalPosition. Taps turn the path into a
 * WebVideo and pass it to the VideoListener to play, queue or open with another source.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.air.caster.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Calendar

/**
 * Binding and clicks both call moveToPosition on the one shared cursor, so its position at any
 * moment is the last row touched by either.
 */
class LocalVideosAdapter(
    val context: Context,
    private val recycler: RecyclerView,
    private val cursor: Cursor,
    private val listener: VideoListener
) :
    RecyclerView.Adapter<LocalVideosAdapter.ItemHolder>() {

    /**
     * Chosen once from the layout manager type at construction and then used for every thumbnail
     * address and bitmap scale, even if the layout manager is changed later.
     */
    private val posterSize: Int

    /**
     * Keyed by absolute path; only non-null lookups are stored, so a path with no record never
     * appears here.
     */
    private val playedMediaCache = LinkedHashMap<String, PlayedMedia>()

    /**
     * Paths whose lookup has finished; a path is added only after the query returns, whether or
     * not a record was found.
     */
    private val requestedPaths = ArrayList<String>()

    init {

        val gridLayout = isGridLayout(recycler)
        posterSize = context.resources.getDimensionPixelSize(
            if (gridLayout)
                R.dimen.local_videos_poster_size_without_margin
            else
                R.dimen.local_videos_poster_size
        )
        setHasStableIds(false)
    }

    /**
     * When this is true, getItemCount reports 0, so RecyclerView binds nothing and clicks return
     * early.
     */
    private fun isCursorUnusable(): Boolean {
        return cursor == null || cursor.isClosed
    }

    override fun getItemCount(): Int {
        return if (!isCursorUnusable()) {
            cursor.count
        } else {
            0
        }
    }

    private fun isGridLayout(recyclerView: RecyclerView): Boolean {
        return recyclerView.layoutManager is GridLayoutManager
    }

    /**
     * holder.adapterPosition is the position in RecyclerView's adapter; when the listener exposes
     * a wrapping adapter, getOriginalPosition maps it back to a cursor row. For example, if the
     * wrapper maps 5 to 4, a callback made for row 4 is accepted. It returns false once the holder
     * has been reused for another row, so late callbacks don't overwrite it.
     */
    private fun matchesAdapterPosition(holder: ItemHolder, position: Int): Boolean {
        val adapterPosition = holder.adapterPosition
        val actualPosition = listener.adapter?.getOriginalPosition(adapterPosition) ?: adapterPosition
        return actualPosition == position
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        if (!isCursorUnusable()) {
            cursor.moveToPosition(position)
            val path = cursor.getString(0)
            var duration = -1L
            // Each column is read in its own try, so a failing read is logged and reported and
            // binding goes on; duration stays -1 and the progress text is then hidden.
            try {
                duration = cursor.getLong(1)
            } catch (e: Throwable) {
                Log.w(TAG, "Error getting duration for $path", e)
                AppUtils.reportException(e)
            }
            try {
                cursor.getLong(2)
            } catch (e: Throwable) {
                Log.w(TAG, "Error getting mod date for $path", e)
                AppUtils.reportException(e)
            }
            try {
                cursor.getLong(3)
            } catch (e: Throwable) {
                Log.w(TAG, "Error getting length for $path", e)
                AppUtils.reportException(e)
            }

            val imageParams = holder.posterView.layoutParams as ViewGroup.MarginLayoutParams
            val itemLayoutParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            val moreButtonParams = holder.moreButton.layoutParams as ViewGroup.MarginLayoutParams
            // Holders are reused, so every margin, size and background is set in both branches; no
            // value left from an earlier bind survives.
            if (isGridLayout(recycler)) {
                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.tablet_item_card_background
                    )
                )
                // Grid cells drop the vertical poster margins and use the poster size without
                // margin.
                imageParams.topMargin = 0
                imageParams.bottomMargin = 0
                val posterSizeWithoutMargin = context.resources.getDimensionPixelSize(
                    R.dimen.local_videos_poster_size_without_margin
                )
                imageParams.height = posterSizeWithoutMargin
                imageParams.width = posterSizeWithoutMargin
                itemLayoutParams.leftMargin = 0
                moreButtonParams.rightMargin = 0
            } else {
                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.window_background
                    )
                )

                // List rows add the poster margin above and below and use the regular poster size,
                // left item margin and overflow-button margin.
                imageParams.topMargin =
                    context.resources.getDimensionPixelSize(R.dimen.local_videos_poster_margin)
                imageParams.bottomMargin =
                    context.resources.getDimensionPixelSize(R.dimen.local_videos_poster_margin)
                val posterSizeProvided =
                    context.resources.getDimensionPixelSize(R.dimen.local_videos_poster_size)
                imageParams.height = posterSizeProvided
                imageParams.width = posterSizeProvided
                itemLayoutParams.leftMargin =
                    context.resources.getDimensionPixelSize(R.dimen.local_videos_item_left_margin)
                moreButtonParams.rightMargin =
                    context.resources.getDimensionPixelSize(R.dimen.overflow_dots_in_list_item_right_margin)
            }

            val video = File(path)

            holder.titleView.text = video.name

            val type = StreamUtils.getExtension(video.absolutePath)
            val displayType: String

            System.currentTimeMillis()

            val addressToCheck = video.absolutePath

            // Returns null on the first bind of a path; if a record is found, the row is bound
            // again and then reads it from the cache.
            val pm = requestPlayedMedia(addressToCheck, position)

            val lastPlayed = pm?.lastPlayed ?: -1
            val currentPos = pm?.position ?: -1
            if (lastPlayed > 0) {
                val date = Calendar.getInstance()
                date.timeInMillis = lastPlayed
                TimeUtils.formatDate(date.time)
            }
            val localAddress = video.absolutePath
            val videoSize = BrowserDatabase.getVideoSize(localAddress)
            // For a valid 1920x1080 size and extension T, the label becomes "T (1920x1080)";
            // otherwise it is the extension alone.
            displayType = if (videoSize != null && videoSize.isValid()) {
                "$type (${videoSize.width}x${videoSize.height})"
            } else {
                type
            }

            holder.typeView.text = displayType

            val progressText: String

            // Both values > 0 give the formatted played-of-total text; duration alone gives just
            // the duration, for example currentPos 0 and duration 90000 show only the duration; no
            // duration hides the view.
            if (currentPos > 0 && duration > 0) {
                progressText = context.getString(
                    R.string.played_progress_video_list_item,
                    TimeUtils.millisToStrTime(currentPos),
                    TimeUtils.millisToStrTime(duration)
                )
                holder.progressView.text = progressText
                holder.progressView.visibility = View.VISIBLE
            } else if (duration > 0) {
                val durationText = TimeUtils.millisToStrTime(duration)
                holder.progressView.text = durationText
                holder.progressView.visibility = View.VISIBLE
            } else {
                holder.progressView.visibility = View.GONE
            }

            // Uses posterSize, or the largest thumbnail size when posterSize is 0 or less.
            val uri = thumbnailAddress(video, posterSize)
            if (uri != null) {
                // The load is skipped when ImageLoadHelper.canLoadImage returns false for this context;
                // the placeholder is not applied in that case.
                CoroutineScope(Dispatchers.Main).launch {
                    if (!ImageLoadHelper.canLoadImage(context)) {
                        return@launch
                    }
                    // A SimpleTarget is not tied to the ImageView, so reuse of the holder does not
                    // cancel this request; the callbacks check the position themselves.
                    Glide.with(context)
                        .asBitmap()
                        .load(ImageLoadHelper.getImageModel(uri, true))
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                val valid = matchesAdapterPosition(holder, position)
                                if (valid) {
                                    // The bitmap is scaled to a posterSize by posterSize square
                                    // before it is shown.
                                    val resizedToFit =
                                        BitmapUtils.scaleBitmap(resource, posterSize, posterSize)
                                    holder.posterView.setImageBitmap(
                                        resizedToFit
                                    )
                                } else {
                                    // The holder now shows another row, so the original row is
                                    // bound again, which starts a new load for whichever holder
                                    // shows it now.
                                    ActivityUtils.runOnUiThread {
                                        notifyItemChanged(position) //call again because the view was reused
                                    }
                                }
                            }

                            // Both a failed load and a cleared target fall back to the
                            // placeholder, again only for a holder still on the same row.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                applyPlaceholder(holder, position)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                                super.onLoadCleared(placeholder)
                                applyPlaceholder(holder, position)
                            }

                        })
                }
            }
        }
    }

    private fun applyPlaceholder(
        holder: ItemHolder,
        position: Int
    ) {
        if (matchesAdapterPosition(holder, position)) {
            holder.posterView.setImageResource(R.drawable.video_placeholder)
        }
    }

    // Returns the cached played media, or loads it once in the background and refreshes the item
    private fun requestPlayedMedia(
        addressToCheck: String,
        position: Int
    ): PlayedMedia? {
        // A cache hit always returns a record, since only non-null results are stored.
        if (playedMediaCache.containsKey(addressToCheck)) {
            return playedMediaCache[addressToCheck]
        }
        // The lookup has already finished and found nothing, so no further query is made for this
        // path.
        if (requestedPaths.contains(addressToCheck)) {
            return null
        }
        // Runs on the main dispatcher, so the cache, the list of requested paths and
        // notifyItemChanged are all touched on the UI thread.
        CoroutineScope(Dispatchers.Main).async {
            val dao = WebVideoCasterApplication.appDao()
            val pm = dao.getPlayedMediaByVideoAddressAsync(addressToCheck)
            requestedPaths.add(addressToCheck)
            if (pm != null) {
                playedMediaCache[addressToCheck] = pm
                // This rebind reaches the cache check above and gets the stored record.
                notifyItemChanged(position)
            }
        }
        return null
    }

    /**
     * Inflated with attachToRoot false; RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.local_video_item, parent, false)
        return ItemHolder(v)
    }

    /**
     * Inner class so the click handler can use the adapter's cursor, listener and context.
     */
    inner class ItemHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val posterView: AppCompatImageView = v.findViewById(R.id.videoPoster)
        val typeView: AppCompatTextView = v.findViewById(R.id.videoType)
        val titleView: AppCompatTextView = v.findViewById(R.id.videoTitle)
        val progressView: AppCompatTextView = v.findViewById(R.id.recentProgress)
        val moreButton: AppCompatImageView = v.findViewById(R.id.local_videos_item_more)
        val itemLayout: View = v.findViewById(R.id.local_videos_item_layout)
        val moreButtonLayout: View = v.findViewById(R.id.more_button_layout)

        /**
         * The row and the overflow button share onClick, which tells them apart by view id; a long
         * press copies the title text and consumes the event.
         */
        init {
            itemLayout.setOnClickListener(this)
            moreButton.setOnClickListener(this)
            itemLayout.setOnLongClickListener {
                ActivityUtils.copyText(titleView)
                true
            }
        }

        override fun onClick(v: View) {
            AdManager.maybeShowAd(context)
            // RecyclerView.NO_POSITION, -1, appears when the holder is no longer bound; a negative
            // row is reported and the click is dropped.
            val originalPosition = listener.adapter?.getOriginalPosition(adapterPosition)
                ?: adapterPosition
            val valid = originalPosition >= 0
            if (!valid) {
                AppUtils.reportException(Exception("Odd original position of $originalPosition"))
                return
            }
            if (isCursorUnusable()) {
                return
            }
            // The path is read before the coroutine starts; the navigator gets the same cursor and
            // the row it was read from.
            cursor.moveToPosition(originalPosition)
            val path = cursor.getString(0)
            CoroutineScope(Dispatchers.Main).launch {
                val videoPath = File(path).absolutePath
                // getWebVideo suspends while it reads the file name and length on the IO
                // dispatcher, so the play or menu action follows after that work.
                val web =
                    getWebVideo(
                        videoPath,
                        LocalVideoNavigator(cursor, originalPosition)
                    )
                val currentListener = listener
                if (currentListener == null) {
                    AppUtils.reportException(NullPointerException("Listener is null"))
                    return@launch
                }
                // A row tap plays the video with the poster view; the overflow button opens a menu
                // that is shown only after the WebVideo is built.
                when (v.id) {
                    R.id.local_videos_item_layout -> {
                        currentListener.play(web, videoPath, posterView)
                    }
                    R.id.local_videos_item_more -> {
                        val popupMenu = PopupMenu(context, v)
                        popupMenu.menuInflater.inflate(
                            R.menu.local_videos_item_menu,
                            popupMenu.menu
                        )
                        popupMenu.setOnMenuItemClickListener {
                            // Returns true for the two handled items and false for any other item,
                            // leaving it to the menu's default handling.
                            when (it.itemId) {
                                R.id.add_to_queue -> {
                                    currentListener.addToQueue(web, videoPath)
                                }
                                R.id.open_with -> {
                                    // Index 0 is the single source that getWebVideo adds; nothing
                                    // happens if it is missing.
                                    val otherSource = web.getOtherSource(0)
                                    if (otherSource != null) {
                                        currentListener.openWith(web, otherSource)
                                    }
                                }
                                else -> return@setOnMenuItemClickListener false
                            }
                            true
                        }
                        popupMenu.show()
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = LocalVideosAdapter::class.java.name

        /**
         * A posterSize of 0 or less selects ThumbnailServlet.getLargestSize; getWebVideo passes -1
         * for that reason.
         */
        private fun thumbnailAddress(video: File, posterSize: Int): String =
            ThumbnailServlet.createThumbnailAddress(
                video.absolutePath,
                if (posterSize <= 0)
                    ThumbnailServlet.getLargestSize()
                else
                    posterSize,
                true
            )

        /**
         * Builds a WebVideo for a local file: the MIME type comes from the extension, the media
         * type from that MIME type or the path, the title from the file name, and the thumbnail
         * from the largest size. The navigator is attached and one source is added with the file's
         * byte length.
         */
        suspend fun getWebVideo(
            localAddress: String,
            navigator: WebVideo.PlaylistNavigator
        ): WebVideo {
            val video = File(localAddress)
            val mimeType = MediaUtils.getMimeType(StreamUtils.getExtension(localAddress))
            val name =
                withContext(Dispatchers.IO) {
                    video.name
                }
            val web =
                WebVideo(
                    MediaInfo.MediaType.fromMimeOrUrl(mimeType, localAddress),
                    thumbnailAddress(video, -1),
                    false,
                    null,
                    StreamUtils.getTitleFromFileName(name),
                    "local"
                )
            web.playlistNavigator = navigator
            val length = withContext(Dispatchers.IO) {
                // java.io.File.length returns 0 for a file that does not exist, so that size is
                // recorded for the source.
                video.length()
            }
            web.addSource(
                localAddress,
                mimeType,
                length
            )
            return web
        }
    }
}
