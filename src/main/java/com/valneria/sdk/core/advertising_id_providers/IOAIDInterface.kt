package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Qiku (360 OS) "com.qiku.id" id service, written by hand the way AIDL
 * generates it, with only the member QikuOaidProvider calls.
 */
internal interface IOAIDInterface : IInterface {
    fun getOAID(): String

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), IOAIDInterface {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            TRANSACTION_getOAID -> getOAID()
            else -> VendorBinder.UNKNOWN_CODE
        }

        private class Proxy(private val remote: IBinder) : IOAIDInterface {
            override fun asBinder(): IBinder = remote

            /**
             * A null reply becomes "", which OAIDService reports as a failed read.
             */
            override fun getOAID(): String =
                VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID).orEmpty()
        }

        companion object {
            const val DESCRIPTOR = "com.qiku.id.IOAIDInterface"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0

            fun asInterface(binder: IBinder?): IOAIDInterface? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IOAIDInterface ?: Proxy(it) }
        }
    }
}
