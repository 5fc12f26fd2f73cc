package com.garvelin.cast.util.connectsdkhelper.ui

/**
 * Uses the simple name of PlayingActivity's javaClass as the log tag.
 */
internal object ActivityTagProvider : () -> String {
    override fun invoke(): String {
        return PlayingActivity.javaClass.simpleName
    }
}
