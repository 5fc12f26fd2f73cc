/*
 * Shows a directory listing in a RecyclerView, with four row kinds: an optional leading shortcut
 * row, folders, playable media files and other files. getItemViewType decides the kind for a
 * position, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in
 * margins, titles, played progress and thumbnails. Played progress comes from a cache that
 * getMediaInfo fills from the database on the main dispatcher, then triggers a rebind. Thumbnails
 * load through Glide into ThumbnailTarget, which drops results for holders that have since been
 * rebound. Clicks map the holder's position through the listener's getMaxAdapter before indexing
 * files, then forward the file, a built WebVideo or a menu choice to the listener.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import com.garvelin.cast.webvideo.local.ExplorerFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference

/**
 * Binding indexes files by adapter position directly, so with hasRootItem set, files[0] is the
 * entry shown as the shortcut row.
 */
internal class ExplorerListAdapter(
    val context: Context,
    private val recycler: RecyclerView,
    val files: List<File>,
    private val hasRootItem: Boolean,
    private val listener: ExplorerFragment.Listener
) : RecyclerView.Adapter<ExplorerListAdapter.ExplorerItemHolder>() {

    /**
     * Played-media records keyed by absolute path; an entry is added only when the database lookup
     * returned a record, so paths with no history never get one.
     */
    private val mediaInfoCache = LinkedHashMap<String, PlayedMedia>()
    /**
     * Paths whose database lookup has completed, whether or not it found a record; getMediaInfo
     * checks it so such paths are not queried again on later binds.
     */
    private val requestedPaths = ArrayList<String>()

    /**
     * Fixed once from the layout manager present at construction, and used for thumbnail requests
     * and scaling; onBindViewHolder instead checks the layout manager on every bind.
     */
    private val posterSize: Int = context.resources.getDimensionPixelSize(
        if (recycler.isGridLayout()) R.dimen.explorer_poster_size_without_margin else R.dimen.explorer_poster_size
    )

    init {
        // Without stable ids the RecyclerView tracks rows by position, which is what the
        // notifyItemChanged(position) calls below rely on.
        setHasStableIds(false)
    }

    /**
     * Both the row and the optional overflow button send clicks to the subclass's onClick, which
     * tells them apart by view id; the button and its layout are nullable because findViewById may
     * not find them in a layout.
     */
    abstract inner class ExplorerItemHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val posterView: AppCompatImageView = itemView.findViewById(R.id.videoPoster)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.videoTitle)
        val moreButton: AppCompatImageView? = itemView.findViewById(R.id.explorerItemMore)
        private val itemLayout: View = itemView.findViewById(R.id.explorer_item_layout)
        private val moreButtonLayout: View? = itemView.findViewById(R.id.more_button_layout)

        init {
            itemLayout.setOnClickListener(this)
            moreButton?.setOnClickListener(this)
            // The long-press handler returns true, marking the press as handled so a click does
            // not follow it.
            itemLayout.setOnLongClickListener(::showTitleToast)
        }

        private fun showTitleToast(view: View): Boolean {
            ActivityUtils.showTextToast(titleView)
            return true
        }
    }

    /**
     * Used for media files (type 0) and for unrecognised files (type 3), which onCreateViewHolder
     * inflates from different layouts.
     */
    inner class FileViewHolder(v: View) : ExplorerItemHolder(v) {
        val progressView: TextView = itemView.findViewById(R.id.recentProgress)

        override fun onClick(v: View) {
            // Unrecognised files ignore clicks; onBindViewHolder also dims these rows and hides
            // their overflow button.
            if (itemViewType == 3) return
            AdManager.maybeShowAd(context)
            
            // When listener.getMaxAdapter() returns an adapter, its getOriginalPosition turns the
            // holder position into the index used for files; otherwise the holder position is used
            // unchanged.
            val originalPosition = adapterPosition.let { pos ->
                listener.getMaxAdapter()?.getOriginalPosition(pos) ?: pos
            }
            // A negative index, such as RecyclerView.NO_POSITION (-1) for a holder that is being
            // removed, is reported and the click is dropped rather than indexing files.
            if (originalPosition < 0) {
                AppUtils.reportException(Exception("Odd original position of $originalPosition"))
                return
            }
            val file = files[originalPosition]
            // Built before the id check because both branches use it; passing a null navigator
            // makes buildWebVideo attach an ExplorerPlaylistNavigator over the whole files list.
            val webVideo = buildWebVideo(files, file, null)
            
            if (listener == null) {
                AppUtils.reportException(NullPointerException("Listener is null"))
                return
            }

            when (v.id) {
                R.id.explorerItemMore -> {
                    // The popup is anchored to the overflow button, and its choices go to
                    // handleMenuItem with the WebVideo and file captured here.
                    val menu = PopupMenu(this@ExplorerListAdapter.context, v)
                    menu.menuInflater.inflate(R.menu.explorer_item_menu, menu.menu)
                    menu.setOnMenuItemClickListener { item -> handleMenuItem(webVideo, file, item) }
                    menu.show()
                }
                R.id.explorer_item_layout -> {
                    listener.onItemClicked(webVideo, file.absolutePath, posterView)
                }
            }
        }

        /**
         * Returning true marks the menu selection as consumed; unknown ids return false.
         */
        private fun handleMenuItem(webVideo: WebVideo, file: File, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.add_to_queue -> {
                    listener.onAddToQueue(webVideo, file.absolutePath)
                    true
                }
                R.id.open_with -> {
                    // Open-with passes the other source at index 0 and does nothing when
                    // getOtherSource returns null.
                    webVideo.getOtherSource(0)?.let { listener.onOpenWith(webVideo, it) }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Used for folder rows (type 1) and the shortcut row (type 2); clicks on any view other than
     * the row layout are ignored.
     */
    inner class FolderViewHolder(v: View) : ExplorerItemHolder(v) {
        override fun onClick(v: View) {
            if (v.id != R.id.explorer_item_layout) return
            
            // The same position mapping and negative check as FileViewHolder.onClick.
            val originalPosition = adapterPosition.let { pos ->
                listener.getMaxAdapter()?.getOriginalPosition(pos) ?: pos
            }
            
            if (originalPosition < 0) {
                AppUtils.reportException(Exception("Odd original position of $originalPosition"))
                return
            }
            
            val file = files[originalPosition]
            // The flag is true only for the shortcut row, so the listener can tell it apart from
            // an ordinary folder.
            listener.onFolderClicked(file.absolutePath, getItemViewType() == 2)
        }
    }

    /**
     * Loads a thumbnail into a file holder, keeping only weak references to the adapter and the holder.
     */
    private class ThumbnailTarget(
        adapter: ExplorerListAdapter,
        holder: FileViewHolder,
        private val position: Int,
        private val mediaType: MediaInfo.MediaType
    ) : SimpleTarget<Bitmap>() {
        /**
         * With weak references, the adapter and holder are not kept alive by a pending Glide
         * request; each callback returns early once either has been collected.
         */
        private val adapterRef = WeakReference(adapter)
        private val holderRef = WeakReference(holder)

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val adapter = adapterRef.get() ?: return
            val holder = holderRef.get() ?: return
            
            // The holder may have been rebound while the load ran. Example: a load starts for
            // position 5, and the holder is then scrolled and bound to 12. The bitmap is dropped,
            // and row 5 is rebound, which starts a fresh load into whichever holder now shows it.
            if (adapter.isHolderAtPosition(holder, position)) {
                // The bitmap is scaled to a square of posterSize on each side, matching the size
                // requested in createThumbnail.
                val bm = BitmapUtils.scaleBitmap(resource, adapter.posterSize, adapter.posterSize)
                holder.posterView.setImageBitmap(bm)
            } else {
                // The rebind is posted to the main thread.
                ActivityUtils.runOnMainThread { adapter.notifyItemChanged(position) }
            }
        }

        /**
         * A failed load falls back to the placeholder for the file's media type.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            setFallback()
        }

        /**
         * Glide calls this when it clears the target, so the poster does not keep showing a bitmap
         * that has been released.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            super.onLoadCleared(placeholder)
            setFallback()
        }

        /**
         * The fallback goes through setPlaceholderImage, which applies the same position check, so
         * a rebound holder is left alone.
         */
        private fun setFallback() {
            val adapter = adapterRef.get() ?: return
            val holder = holderRef.get() ?: return
            adapter.setPlaceholderImage(holder, position, mediaType)
        }
    }

    /**
     * Returns a cached record at once. On the first miss it starts a lookup and returns null, so
     * the first bind shows no progress. A found record is cached and the row is rebound, so the
     * next call hits the cache. When no record is found, later calls keep returning null without
     * querying again.
     */
    private fun getMediaInfo(path: String, position: Int): PlayedMedia? {
        if (mediaInfoCache.containsKey(path)) return mediaInfoCache[path]
        if (requestedPaths.contains(path)) return null

        // getMediaInfo runs from onBindViewHolder on the main thread, and this coroutine runs on
        // the Main dispatcher, so both collections are only touched on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val database = WebVideoCasterApplication.appDao()
            val playedMedia = database.getPlayedMediaByVideoAddressAsync(path)
            requestedPaths.add(path)
            playedMedia?.let {
                mediaInfoCache[path] = it
                // The rebind calls onBindViewHolder, and its getMediaInfo call now returns the
                // cached record.
                notifyItemChanged(position)
            }
        }
        return null
    }

    /**
     * Maps the holder's current position the same way the click handlers do, then compares it with
     * the position the load was started for; a detached holder reports -1 and so does not match.
     */
    private fun isHolderAtPosition(holder: ExplorerItemHolder, position: Int): Boolean {
        val holderPosition = holder.adapterPosition
        val dataProviderPosition =
            listener.getMaxAdapter()?.getOriginalPosition(holderPosition) ?: holderPosition
        return dataProviderPosition == position
    }

    private fun RecyclerView.isGridLayout(): Boolean = layoutManager is GridLayoutManager

    /**
     * Includes the shortcut row when hasRootItem is set, since that row is files[0].
     */
    override fun getItemCount() = files.size

    /**
     * These codes must match onCreateViewHolder's cases and the holder casts in onBindViewHolder.
     * Example: with hasRootItem, position 0 gives 2 even though it is a directory; a later
     * directory gives 1; a file whose extension MediaUtils recognises as video, image or audio
     * gives 0; any other file gives 3.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasRootItem && position == 0) return 2 // Quick shortcuts
        val file = files[position]
        return when {
            file.isDirectory -> 1
            isMediaFile(file) -> 0 // Files
            else -> 3 // Unknown files
        }
    }

    /**
     * Unlike the click handlers, binding uses the position directly as the index into files.
     */
    override fun onBindViewHolder(holder: ExplorerItemHolder, position: Int) {
        val itemType = getItemViewType(position)
        val file = files[position]
        // The casts assume every item layout gives the poster and the root view margin layout
        // params.
        val params = holder.posterView.layoutParams as ViewGroup.MarginLayoutParams
        val itemParams = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        val moreButton = holder.moreButton

        // Both branches set every margin, size and background, because holders are recycled.
        // Otherwise a holder last used for the shortcut row would keep its zero left margin as a
        // folder row.
        if (recycler.isGridLayout()) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.tablet_item_card_background))
            params.topMargin = 0
            params.bottomMargin = 0
            val size = context.resources.getDimensionPixelSize(R.dimen.explorer_poster_size_without_margin)
            params.height = size
            params.width = size
            itemParams.leftMargin = 0
            moreButton?.let {
                (it.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = 0
            }
        } else {
            // In list mode the shortcut row has no left margin, while other rows are indented.
            if (itemType == 2) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.quick_shortcut_background))
                itemParams.leftMargin = 0 
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.window_background))
                itemParams.leftMargin = context.resources.getDimensionPixelSize(R.dimen.explorer_item_left_margin)
            }
            params.topMargin = context.resources.getDimensionPixelSize(R.dimen.explorer_poster_margin)
            params.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.explorer_poster_margin)
            val size = context.resources.getDimensionPixelSize(R.dimen.explorer_poster_size)
            params.height = size
            params.width = size
            moreButton?.let {
                (it.layoutParams as ViewGroup.MarginLayoutParams).rightMargin =
                    context.resources.getDimensionPixelSize(R.dimen.overflow_dots_in_list_item_right_margin)
            }
        }

        when (itemType) {
            2 -> { // Quick shortcuts
                val holderQuickShortcuts = holder as FolderViewHolder
                val folderName = file.name
                // Example: /storage/Movies shows as "../storage/Movies"; /Movies has a parent with
                // an empty name and shows as "../Movies"; the filesystem root has no parent and
                // shows as "/".
                val displayName = file.parentFile?.let { parent ->
                    val parentName = parent.name
                    "../" + if (!TextUtils.isEmpty(parentName)) "$parentName/$folderName" else folderName
                } ?: "/"
                holderQuickShortcuts.titleView.text = displayName
            }
            1 -> { // Folders
                val holderFolder = holder as FolderViewHolder
                holderFolder.titleView.text = file.name
            }
            else -> { // Files
                val holderFile = holder as FileViewHolder
                val playedMedia = getMediaInfo(file.absolutePath, position)
                // -1 stands for a missing record or value, so both tests below fail for it.
                val progress = playedMedia?.position ?: -1L
                val duration = playedMedia?.duration ?: -1L

                // If the stored position and duration are both positive, the row shows played time
                // and total time. If only the duration is positive, as with position 0, it shows
                // just the duration. With no record, the progress view is hidden.
                if (progress > 0 && duration > 0) {
                    val text = context.getString(
                        R.string.played_progress_video_list_item,
                        TimeUtils.millisToStrTime(progress),
                        TimeUtils.millisToStrTime(duration)
                    )
                    holderFile.progressView.text = text
                    holderFile.progressView.visibility = View.VISIBLE
                } else if (duration > 0) {
                    holderFile.progressView.text = TimeUtils.millisToStrTime(duration)
                    holderFile.progressView.visibility = View.VISIBLE
                } else {
                    holderFile.progressView.visibility = View.GONE
                }

                holderFile.titleView.text = file.name
                // The type is derived from the file name alone; ThumbnailTarget uses it to pick
                // the fallback placeholder.
                val type = MediaInfo.MediaType.fromMimeOrUrl(null, file.name)

                // Within this branch itemType is 0 or 3, so only media files get thumbnails and an
                // active overflow button.
                if (itemType != 3) {
                    // Each bind starts its own load, from the layout's placeholder, so a reused
                    // holder does not show the last file's thumbnail. A result that arrives after
                    // the holder was rebound is caught by ThumbnailTarget's position check.
                    holderFile.posterView.setImageResource(R.drawable.video_placeholder)
                    // No load starts when canLoadImage returns false, and the video placeholder
                    // set above stays.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (ImageLoadHelper.canLoadImage(context)) {
                            val path: String? = createThumbnail(file, posterSize)
                            if (path != null) {
                                // The target captures this bind's position, which later tells
                                // whether the holder still shows the same row.
                                val target = ThumbnailTarget(this@ExplorerListAdapter, holderFile, position, type)
                                Glide.with(context)
                                    .asBitmap()
                                    .load(ImageLoadHelper.getImageModel(path, true))
                                    .into(target)
                            }
                        }
                    }
                    moreButton?.visibility = View.VISIBLE
                    holder.itemView.alpha = 1f
                } else {
                    moreButton?.visibility = View.GONE
                    // Unrecognised files are dimmed to 54% opacity, with no overflow button.
                    holder.itemView.alpha = 0.54f
                }
            }
        }
    }

    /**
     * Type 3, like any unlisted code, gets the unknown-item layout but still a FileViewHolder, so
     * onBindViewHolder's cast holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExplorerItemHolder {
        return when (viewType) {
            0 ->
                FileViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.local_explorer_file_item, parent, false)
                )
            1 ->
                FolderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.local_explorer_folder_item, parent, false)
                )
            2 ->
                FolderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.local_explorer_root_item, parent, false)
                )
            else ->
                FileViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.local_explorer_unknown_item, parent, false)
                )
        }
    }

    companion object {
        private val TAG = ExplorerListAdapter::class.java.name

        /**
         * Uses the largest thumbnail size, since createThumbnail is given -1. The single source is
         * the file's path, its extension's MIME type and its length in bytes. A null navigator is
         * replaced by one over files positioned at currentFile.
         */
        fun buildWebVideo(
            files: List<File>,
            currentFile: File,
            playlistNavigator: WebVideo.PlaylistNavigator?
        ): WebVideo {
            val path = currentFile.absolutePath
            val mime = MediaUtils.getMimeType(StreamUtils.getExtension(path))
            val mediaType = MediaInfo.MediaType.fromMimeOrUrl(mime, path)
            
            val webVideo = WebVideo(
                mediaType,
                createThumbnail(currentFile, -1),
                false,
                null,
                StreamUtils.getTitleFromFileName(currentFile.name),
                "explorer"
            )
            webVideo.addSource(path, mime, currentFile.length())
            
            if (playlistNavigator == null) {
                webVideo.playlistNavigator = ExplorerPlaylistNavigator(files, currentFile)
            } else {
                webVideo.playlistNavigator = playlistNavigator
            }
            return webVideo
        }

        /**
         * A size of zero or less selects ThumbnailServlet's largest size; binding passes
         * posterSize, and buildWebVideo passes -1.
         */
        private fun createThumbnail(file: File, size: Int): String {
            val width = if (size > 0) size else ThumbnailServlet.getLargestSize()
            return ThumbnailServlet.createThumbnailAddress(file.absolutePath, width, true)
        }

        /**
         * First checks whether the MIME type contains "video", as "video/mp4" does. If not, it
         * falls back to MediaUtils' extension check, which is skipped when there is no extension.
         */
        private fun isVideoFile(file: File): Boolean {
            val extension = StreamUtils.getExtension(file.name)
            val mimeType = MediaUtils.getMimeType(extension)
            var isVideo = mimeType?.contains("video") == true
            if (!isVideo && extension != null) isVideo = MediaUtils.isVideoFile(extension)
            return isVideo
        }

        /**
         * The same two-step check as isVideoFile, for "image".
         */
        private fun isImageFile(file: File): Boolean {
            val extension = StreamUtils.getExtension(file.name)
            val mimeType = MediaUtils.getMimeType(extension)
            var isImage = mimeType?.contains("image") == true
            if (!isImage && extension != null) isImage = MediaUtils.isImage(extension)
            return isImage
        }

        /**
         * The same two-step check as isVideoFile, for "audio".
         */
        private fun isAudioFile(file: File): Boolean {
            val extension = StreamUtils.getExtension(file.name)
            val mimeType = MediaUtils.getMimeType(extension)
            var isAudio = mimeType?.contains("audio") == true
            if (!isAudio && extension != null) isAudio = MediaUtils.isAudio(extension)
            return isAudio
        }

        /**
         * Short-circuits in order, so a video match skips the image and audio lookups.
         */
        fun isMediaFile(file: File) = isVideoFile(file) || isImageFile(file) || isAudioFile(file)
    }

    /**
     * Acts only if the holder still shows this position. Media types other than image, video or
     * audio leave the current image, which is the video placeholder set during binding.
     */
    private fun setPlaceholderImage(holder: ExplorerItemHolder, position: Int, mediaType: MediaInfo.MediaType) {
        if (isHolderAtPosition(holder, position)) {
            when (mediaType) {
                MediaInfo.MediaType.IMAGE -> holder.posterView.setImageResource(R.drawable.image_placeholder)
                MediaInfo.MediaType.VIDEO -> holder.posterView.setImageResource(R.drawable.video_placeholder)
                MediaInfo.MediaType.AUDIO -> holder.posterView.setImageResource(R.drawable.audio_placeholder)
                else -> {}
            }
        }
    }
}
