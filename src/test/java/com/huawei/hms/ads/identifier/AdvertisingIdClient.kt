package com.huawei.hms.ads.identifier

import android.content.Context

/** Test stand-in for the maker's identifier library that an app adds for that maker's phones. */
object AdvertisingIdClient {
    @JvmStatic var next: Info? = null

    @JvmStatic fun getAdvertisingIdInfo(context: Context): Info? = next

    class Info(private val id: String, private val limited: Boolean) {
        fun getId() = id
        fun isLimitAdTrackingEnabled() = limited
    }
}
