package com.renlarix.sdk

import com.renlarix.sdk.user.Gender

// Stand-in for the ad SDK's RenlaRixTargetingData: user data the app may give for targeting.
object RenlaRixTargetingData {
    @JvmStatic
    var email: String? = null

    @JvmStatic
    var phoneNumber: String? = null

    @JvmStatic
    var yearOfBirth: Int = 0

    @JvmStatic
    var gender: Gender = Gender.UNKNOWN
}
