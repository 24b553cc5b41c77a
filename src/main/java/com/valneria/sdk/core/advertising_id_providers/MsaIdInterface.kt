package com.valneria.sdk.core.advertising_id_providers

import android.os.Binder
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

    abstract class Stub : Binder(), MsaIdInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return VendorBinder.onTransact(DESCRIPTOR, code, data, reply) {
                when (code) {
                    TRANSACTION_getOAID -> oaid
                    TRANSACTION_isSupported -> isSupported
                    else -> return super.onTransact(code, data, reply, flags)
                }
            }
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
