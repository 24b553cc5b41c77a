package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Lenovo (ZUI) "com.zui.deviceidservice" id service, written by hand the
 * way AIDL generates it, with only the members LenovoOaidProvider calls.
 */
internal interface IDeviceidInterface : IInterface {
    fun getOAID(): String
    fun isSupport(): Boolean

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), IDeviceidInterface {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            TRANSACTION_getOAID -> getOAID()
            TRANSACTION_isSupport -> isSupport()
            else -> VendorBinder.UNKNOWN_CODE
        }

        private class Proxy(private val remote: IBinder) : IDeviceidInterface {
            override fun asBinder(): IBinder = remote

            /**
             * A null reply becomes "", which OAIDService reports as a failed read.
             */
            override fun getOAID(): String =
                VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID).orEmpty()

            override fun isSupport(): Boolean =
                VendorBinder.readBoolean(remote, DESCRIPTOR, TRANSACTION_isSupport)
        }

        companion object {
            const val DESCRIPTOR = "com.zui.deviceidservice.IDeviceidInterface"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0
            private const val TRANSACTION_isSupport = IBinder.FIRST_CALL_TRANSACTION + 1

            fun asInterface(binder: IBinder?): IDeviceidInterface? =
                binder?.let {
                    it.queryLocalInterface(DESCRIPTOR) as? IDeviceidInterface ?: Proxy(it)
                }
        }
    }
}
