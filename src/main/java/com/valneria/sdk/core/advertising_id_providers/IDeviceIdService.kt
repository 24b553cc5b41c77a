package com.valneria.sdk.core.advertising_id_providers

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Samsung "com.samsung.android.deviceidservice" DeviceIdService, written
 * by hand the way AIDL generates it, with only the member SamsungOaidProvider calls.
 */
internal interface IDeviceIdService : IInterface {
    fun getOAID(): String

    abstract class Stub : Binder(), IDeviceIdService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return VendorBinder.onTransact(DESCRIPTOR, code, data, reply) {
                when (code) {
                    TRANSACTION_getOAID -> getOAID()
                    else -> return super.onTransact(code, data, reply, flags)
                }
            }
        }

        private class Proxy(private val remote: IBinder) : IDeviceIdService {
            override fun asBinder(): IBinder = remote

            /**
             * A null reply becomes "", which OAIDService reports as a failed read.
             */
            override fun getOAID(): String =
                VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID).orEmpty()
        }

        companion object {
            const val DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0

            fun asInterface(binder: IBinder?): IDeviceIdService? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IDeviceIdService ?: Proxy(it) }
        }
    }
}
