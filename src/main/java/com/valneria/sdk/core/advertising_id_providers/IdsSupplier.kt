package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Freeme OS "com.android.creator" id service, written by hand the way
 * AIDL generates it, with only the member FreemeOaidProvider reads.
 */
internal interface IdsSupplier : IInterface {
    val oaid: String

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), IdsSupplier {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            TRANSACTION_getOAID -> oaid
            else -> VendorBinder.UNKNOWN_CODE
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
