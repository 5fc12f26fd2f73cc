package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import com.garvelin.cast.webvideo.download.DownloadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadsActivityViewModel : ViewModel() {
    /**
     * Stops the item's download, then deletes its row. True only when the delete reports at least
     * one removed row; zero means nothing matched the item.
     */
    suspend fun removeDownload(item: DownloadItem) : Boolean {
        DownloadWorker.cancel(AppUtils.getApplication(), item.id)
        return WebVideoCasterApplication.appDao().deleteDownloadItemsAsync(arrayOf(item)) > 0
    }
    
    fun updateDownloadItem(item: DownloadItem) {
        // Fire-and-forget on a separate IO scope; the caller gets no result.
        CoroutineScope(Dispatchers.IO).launch {
            WebVideoCasterApplication.appDao().updateDownloadItems(item)
        }
    }

    fun addDownloadItem(item: DownloadItem) {
        CoroutineScope(Dispatchers.IO).launch {
            WebVideoCasterApplication.appDao().insertDownloadItemsAsync(arrayOf(item))
            DownloadWorker.enqueue(AppUtils.getApplication(), item.id)
        }
    }

    fun getDownloads(): LiveData<List<DownloadItem>> = WebVideoCasterApplication.appDao().observeDownloadItems()
}
