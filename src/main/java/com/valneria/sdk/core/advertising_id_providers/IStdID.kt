package com.valneria.sdk.core.advertising_id_providers

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Oppo (ColorOS) "com.coloros.mcs" IdentifyService, written by hand the
 * way AIDL generates it, with only the member OppoExtOaidProvider calls.
 */
internal interface IStdID : IInterface {
    fun getSerID(pkgName: String, sign: String, type: String): String?

    abstract class Stub : Binder(), IStdID {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return VendorBinder.onTransact(DESCRIPTOR, code, data, reply) {
                when (code) {
                    TRANSACTION_getSerID -> getSerID(
                        data.readString().orEmpty(),
                        data.readString().orEmpty(),
                        data.readString().orEmpty()
                    )
                    else -> return super.onTransact(code, data, reply, flags)
                }
            }
        }

        private class Proxy(private val remote: IBinder) : IStdID {
            override fun asBinder(): IBinder = remote

            override fun getSerID(pkgName: String, sign: String, type: String): String? =
                VendorBinder.readString(
                    remote, DESCRIPTOR, TRANSACTION_getSerID, pkgName, sign, type
                )
        }

        companion object {
            const val DESCRIPTOR = "com.oplus.stdid.IStdID"
            private const val TRANSACTION_getSerID = IBinder.FIRST_CALL_TRANSACTION + 0

            fun asInterface(binder: IBinder?): IStdID? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IStdID ?: Proxy(it) }
        }
    }
}
