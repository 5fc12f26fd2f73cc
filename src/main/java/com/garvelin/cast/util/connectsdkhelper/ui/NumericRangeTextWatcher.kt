package com.garvelin.cast.util.connectsdkhelper.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import unnamed.AppUtils

// Restores the previous text whenever the input is not a number in 0..max.
internal class NumericRangeTextWatcher(
    private val text: EditText,
    private val max: Int
) :
    TextWatcher {

    private var previousText: String? = null

    // True while the watcher puts text back, so the put-back text is neither checked nor reverted.
    private var reverting = false

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Taken before each edit so an out-of-range result can be put back.
        previousText = text.text.toString()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (reverting) return
        val entered = s.toString()
        // Empty or non-numeric text is reported and becomes -1, which fails the range check and is
        // reverted. For example, with max 100, typing "150" restores the earlier text.
        val value = try {
            entered.toInt()
        } catch (_: NumberFormatException) {
            AppUtils.reportException(Exception("Got a non number $entered"))
            -1
        }
        if (value > max || value < 0) {
            reverting = true
            text.setText(previousText)
            reverting = false
        }
    }
}
