/*
 * Shows one folder as a list: onViewCreated reads the path that newInstance stored in the
 * arguments, lists and sorts the folder's visible entries, and puts the parent folder first. It
 * hands that list to ExplorerListAdapter, wrapped in a MaxRecyclerAdapter. Clicks reach the
 * hosting activity through Listener, and the activity reads maxAdapter back through getMaxAdapter.
 */
package com.garvelin.cast.webvideo.local

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter
import unnamed.ExplorerListAdapter
import unnamed.WebVideo
import java.io.File

/**
 * Lists a folder: first a shortcut to its parent (when it has one), then its folders, then its
 * files, each group by name. The hosting activity is the Listener.
 */
class ExplorerFragment : Fragment() {

    interface Listener {
        fun getMaxAdapter(): MaxRecyclerAdapter?
        fun onItemClicked(webVideo: WebVideo, path: String, poster: AppCompatImageView)
        fun onAddToQueue(webVideo: WebVideo, path: String)
        fun onOpenWith(webVideo: WebVideo, source: WebVideo.OtherSource)
        fun onFolderClicked(path: String, isShortcut: Boolean)
    }

    /** The adapter the list shows: the explorer adapter wrapped for ads. */
    var maxAdapter: MaxRecyclerAdapter? = null
        private set

    /**
     * The root view is a bare RecyclerView, and onViewCreated casts it back, so a different root
     * view would break that cast.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val folder = File(requireArguments().getString(ARG_FOLDER)!!)
        // listFiles returns null for something that is not a folder or cannot be read, so the list
        // then holds only the parent shortcut, if there is one.
        val children = (folder.listFiles() ?: emptyArray()).filter { !it.isHidden }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val files = listOfNotNull(folder.parentFile) + children
        // The flag tells the adapter whether its first entry is the parent shortcut. The activity
        // cast throws unless the host implements Listener.
        val adapter = ExplorerListAdapter(requireContext(), view as RecyclerView, files, folder.parentFile != null,
            requireActivity() as Listener)
        maxAdapter = MaxRecyclerAdapter(adapter)
        view.adapter = maxAdapter
    }

    companion object {
        private const val ARG_FOLDER = "folder"

        fun newInstance(folder: String) = ExplorerFragment().apply { arguments = Bundle().apply { putString(ARG_FOLDER, folder) } }
    }
}
