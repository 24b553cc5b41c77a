package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the MSA "com.mdid.msa" MsaIdService, written by hand the way AIDL generates
 * it, with only the members MsaOaidProvider reads. The descriptor is the one the MSA SDK declares.
 */
internal interface MsaIdInterface : IInterface {
    val oaid: String?
    val isSupported: Boolean

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), MsaIdInterface {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            TRANSACTION_getOAID -> oaid
            TRANSACTION_isSupported -> isSupported
            else -> VendorBinder.UNKNOWN_CODE
        }

        private class Proxy(private val remote: IBinder) : MsaIdInterface {
            override fun asBinder(): IBinder = remote

            override val oaid: String?
                get() = VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID)

            override val isSupported: Boolean
                get() = VendorBinder.readBoolean(remote, DESCRIPTOR, TRANSACTION_isSupported)
        }

        companion object {
            const val DESCRIPTOR = "com.bun.lib.MsaIdInterface"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0
            private const val TRANSACTION_isSupported = IBinder.FIRST_CALL_TRANSACTION + 1

            fun asInterface(binder: IBinder?): MsaIdInterface? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? MsaIdInterface ?: Proxy(it) }
        }
    }
}
