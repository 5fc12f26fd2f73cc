package com.renlarix.sdk

// Stand-in for the ad SDK's Kotlin logging helper: writes a debug line through RenlaRix.
fun logDebug(message: String) {
    RenlaRix.logDebug(message)
}
