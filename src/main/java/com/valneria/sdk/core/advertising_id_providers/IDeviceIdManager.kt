/*
 * Talks to that service over one binder call: the proxy writes the interface token and the package
 * name and reads back a nullable String, while the stub reads the name and returns what getOAID
 * answers.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Coolpad "com.coolpad.deviceidsupport" DeviceIdService, written by hand
 * the way AIDL generates it, with only the member CoolpadOaidProvider calls.
 */
internal interface IDeviceIdManager : IInterface {
    fun getOAID(packageName: String): String?

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), IDeviceIdManager {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            // A null package name in the parcel reaches getOAID as an empty string.
            TRANSACTION_getOAID -> getOAID(data.readString().orEmpty())
            else -> VendorBinder.UNKNOWN_CODE
        }

        private class Proxy(private val remote: IBinder) : IDeviceIdManager {
            override fun asBinder(): IBinder = remote

            override fun getOAID(packageName: String): String? =
                VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID, packageName)
        }

        companion object {
            const val DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0

            /**
             * A null binder gives null, a binder living in this process gives its own stub, and
             * any other gets wrapped in a Proxy.
             */
            fun asInterface(binder: IBinder?): IDeviceIdManager? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IDeviceIdManager ?: Proxy(it) }
        }
    }
}
