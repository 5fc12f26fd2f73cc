package com.garvelin.cast.util.connectsdkhelper.ui

/**
 * Uses PlayingActivity's simple name as the log tag (not its companion's).
 */
internal object ActivityTagProvider : () -> String {
    override fun invoke(): String {
        return PlayingActivity::class.java.simpleName
    }
}
