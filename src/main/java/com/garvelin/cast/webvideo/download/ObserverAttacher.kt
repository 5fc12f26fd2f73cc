/*
 * Attaches the progress observer with observeForever, so it gets updates without a lifecycle owner
 * until it is removed.
 */
package com.garvelin.cast.webvideo.download

import androidx.lifecycle.LiveData
import unnamed.DownloadItem

internal class ObserverAttacher(
    private val data: LiveData<DownloadItem?>,
    private val observer: DownloadProgressObserver
) {
    operator fun invoke() {
        data.observeForever(observer)
    }
}
