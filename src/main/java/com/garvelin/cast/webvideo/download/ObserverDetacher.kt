/*
 * Removes the progress observer from the download LiveData, undoing ObserverAttacher's
 * observeForever registration so that updates stop.
 */
package com.garvelin.cast.webvideo.download

import androidx.lifecycle.LiveData
import unnamed.DownloadItem

internal class ObserverDetacher(
    private val data: LiveData<DownloadItem?>,
    private val observer: DownloadProgressObserver
) {
    operator fun invoke() {
        data.removeObserver(observer)
    }
}
