package com.valneria.sdk.core.advertising_id_providers

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Coolpad "com.coolpad.deviceidsupport" DeviceIdService, written by hand
 * the way AIDL generates it, with only the member CoolpadOaidProvider calls.
 */
internal interface IDeviceIdManager : IInterface {
    fun getOAID(packageName: String): String?

    abstract class Stub : Binder(), IDeviceIdManager {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return VendorBinder.onTransact(DESCRIPTOR, code, data, reply) {
                when (code) {
                    TRANSACTION_getOAID -> getOAID(data.readString().orEmpty())
                    else -> return super.onTransact(code, data, reply, flags)
                }
            }
        }

        private class Proxy(private val remote: IBinder) : IDeviceIdManager {
            override fun asBinder(): IBinder = remote

            override fun getOAID(packageName: String): String? =
                VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID, packageName)
        }

        companion object {
            const val DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0

            fun asInterface(binder: IBinder?): IDeviceIdManager? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IDeviceIdManager ?: Proxy(it) }
        }
    }
}
