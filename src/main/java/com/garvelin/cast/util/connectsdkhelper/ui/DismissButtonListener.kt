/*
 * Closes the MaterialDialog whose button was tapped, whichever action that button carries.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class DismissButtonListener : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
