package com.valneria.sdk.core.advertising_id_providers

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Freeme OS "com.android.creator" id service, written by hand the way
 * AIDL generates it, with only the member FreemeOaidProvider reads.
 */
internal interface IdsSupplier : IInterface {
    val oaid: String

    abstract class Stub : Binder(), IdsSupplier {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return VendorBinder.onTransact(DESCRIPTOR, code, data, reply) {
                when (code) {
                    TRANSACTION_getOAID -> oaid
                    else -> return super.onTransact(code, data, reply, flags)
                }
            }
        }

        private class Proxy(private val remote: IBinder) : IdsSupplier {
            override fun asBinder(): IBinder = remote

            /**
             * A null reply becomes "", which OAIDService reports as a failed read.
             */
            override val oaid: String
                get() = VendorBinder.readString(remote, DESCRIPTOR, TRANSACTION_getOAID).orEmpty()
        }

        companion object {
            const val DESCRIPTOR = "com.android.creator.IdsSupplier"
            private const val TRANSACTION_getOAID = IBinder.FIRST_CALL_TRANSACTION + 0

            fun asInterface(binder: IBinder?): IdsSupplier? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IdsSupplier ?: Proxy(it) }
        }
    }
}
