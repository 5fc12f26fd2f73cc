package unnamed

/** Told of each pause and resume that BaseActivityViewModel observes. */
interface LifecycleListener {
    fun onPause()
    fun onResume()
}
