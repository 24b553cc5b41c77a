/*
 * Exposes the service's two reads as properties, so each property read through the proxy is a
 * separate binder transaction; asInterface chooses between the local stub and a proxy.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Asus "com.asus.msa.SupplementaryDID" service, written by hand the way
 * AIDL generates it, with only the members AsusOaidProvider reads.
 */
internal interface IDidAidlInterface : IInterface {
    /**
     * On the wire the answer is an int, and any nonzero value reads as true.
     */
    val isSupport: Boolean
    val oaid: String?

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), IDidAidlInterface {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            TRANSACTION_isSupport -> isSupport
            TRANSACTION_getOAID -> oaid
            else -> VendorBinder.UNKNOWN_CODE
        }

        private class Proxy(private val remote: IBinder) : IDidAidlInterface {
            override fun asBinder(): IBinder = remote

            /**
             * Not cached: every get transacts with the remote service again.
             */
            override val isSupport: Boolean
                get() = VendorBinder.readBoolean(remote, DESCRIPTOR, TRANSACTION_isSupport)

            override val oaid: String?
                get() = VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID)
        }

        companion object {
            const val DESCRIPTOR = "com.asus.msa.SupplementaryDID.IDidAidlInterface"
            /**
             * Here isSupport takes the first call code and getOAID the second, the reverse of the
             * interfaces in this package that declare getOAID first; proxy and stub must keep the
             * same numbering.
             */
            private const val TRANSACTION_isSupport = IBinder.FIRST_CALL_TRANSACTION + 0
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 1

            fun asInterface(binder: IBinder?): IDidAidlInterface? =
                binder?.let {
                    it.queryLocalInterface(DESCRIPTOR) as? IDidAidlInterface ?: Proxy(it)
                }
        }
    }
}
