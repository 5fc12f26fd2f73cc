/*
 * Receiver discovery provider whose start and setActive do nothing; everything else is inherited
 * from AbstractReceiverDiscoveryProvider.
 */
package com.connectsdk.discovery.provider

import android.content.Context
import java.util.UUID

class WebReceiverDiscoveryProvider(context: Context) : AbstractReceiverDiscoveryProvider(context) {

    companion object {
        private val TAG: String = WebReceiverDiscoveryProvider::class.java.simpleName
        private val sessionUuid: String = UUID.randomUUID().toString()
    }

    override fun start() {
    }

    override fun setActive(active: Boolean) {
    }
}
