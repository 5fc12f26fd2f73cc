/*
 * Returns DownloadWorker's simple class name, without its package, on each call.
 */
package com.garvelin.cast.webvideo.download

internal object WorkerClassNameProvider : () -> String {
    override fun invoke(): String {
        return DownloadWorker::class.java.simpleName
    }
}
