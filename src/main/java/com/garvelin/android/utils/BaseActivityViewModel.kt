/*
 * Tracks whether an observed lifecycle was last resumed or paused and passes each pause and resume
 * on to listeners held only by weak references. All of this state lives in the companion, so every
 * instance shares one flag and one listener list. addListener prunes cleared references and skips
 * duplicates, and the annotated callbacks walk that list.
 */
package com.garvelin.android.utils

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference
import unnamed.LifecycleListener

class BaseActivityViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {

    companion object {
        /**
         * Inside the companion, javaClass is the companion object's class, so the logged name is
         * the companion's, not the view model's.
         */
        private val tag by lazy { javaClass.simpleName }

        /**
         * Stays false until the first resume is observed.
         */
        private var resumed = false
        fun hasResumed() = resumed

        /**
         * Weak references let listeners be collected without unregistering, and cleared entries
         * stay until the next addListener call.
         */
        val listeners = mutableListOf<WeakReference<LifecycleListener>>()

        fun addListener(listener: LifecycleListener) {
            Log.w(tag, "Lifecycle: Have ${listeners.size} lifecycle listener")
            var toAdd = true

            // Collect cleared references and detect whether the listener is already registered
            val deadRefs =
                listeners.filter {
                    val registered = it.get()
                    if (registered == null) {
                        true
                    } else {
                        // Uses equals, so a distinct but equal listener counts as already
                        // registered.
                        if (listener == registered) {
                            toAdd = false
                        }
                        false
                    }
                }

            listeners.removeAll(deadRefs)
            if (toAdd) {
                Log.w(tag, "Lifecycle: Not in list of lifecycle listeners, adding $listener")
                listeners.add(WeakReference(listener))
            } else {
                Log.w(tag, "Lifecycle: already in list")
            }

            Log.w(tag, "Lifecycle: After cleanup list has ${listeners.size} lifecycle listener")
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        Log.i(tag, "Lifecycle: Pause")
        resumed = false
        // Safe call skips collected listeners, and the rest are notified in registration order.
        listeners.forEach { it.get()?.onPause() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        Log.i(tag, "Lifecycle: Resume")
        resumed = true
        listeners.forEach { it.get()?.onResume() }
    }
}
