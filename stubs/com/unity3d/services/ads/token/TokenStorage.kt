// Stand-in for Unity Ads' token store: keeps the init token from the loaded configuration.
package com.unity3d.services.ads.token

object TokenStorage {
    @Volatile
    private var token: String? = null

    fun setInitToken(value: String?) {
        token = value
    }

    fun getInitToken(): String? = token
}
