package com.garvelin.cast.util.connectsdkhelper.ui

import unnamed.h51
import unnamed.x30

/**
 * Closes the dialog, whichever button was pressed.
 */
class DismissButtonListener : h51.m {
    override fun a(dialog: h51, which: x30) {
        dialog.dismiss()
    }
}
