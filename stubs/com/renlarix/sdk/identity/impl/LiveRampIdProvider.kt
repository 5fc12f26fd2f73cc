package com.renlarix.sdk.identity.impl

// Stand-in for the ad SDK's LiveRamp identity provider: its placement, origin and stored id. The
// envelope host is the setting "renlarix.liveramp.host" (host:port).
class LiveRampIdProvider(val placementId: String, val origin: String) {
    val host: String
        get() = System.getProperty("renlarix.liveramp.host", "")

    var liveRampId: LiveRampId? = null

    class LiveRampId(val uids: List<Uid>)

    class Uid(val id: String)
}
