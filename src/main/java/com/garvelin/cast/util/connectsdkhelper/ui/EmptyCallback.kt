/*
 * A Notifier.Listener whose onNotify does nothing, for places that require a listener.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import unnamed.Notifier

internal class EmptyCallback : Notifier.Listener {
    override fun onNotify() {
    }
}
