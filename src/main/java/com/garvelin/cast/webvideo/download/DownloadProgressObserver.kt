/*
 * Passes each non-null DownloadItem update from LiveData to the DownloadWorker through
 * setDownloadItem and ignores null updates.
 */
package com.garvelin.cast.webvideo.download

import androidx.lifecycle.Observer
import unnamed.DownloadItem

class DownloadProgressObserver internal constructor(private val worker: DownloadWorker) : Observer<DownloadItem?> {

    override fun onChanged(item: DownloadItem?) {
        item?.let {
            worker.setDownloadItem(it)
        }
    }
}
