/*
 * Dismiss listener that deliberately does nothing when a dialog closes.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.content.DialogInterface

class NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        //Nothing
    }
}
