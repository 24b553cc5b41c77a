/*
 * Asks that service for one id string: the proxy sends package name, signature and type as three
 * Strings after the interface token, and the stub reads them back in the same order before calling
 * getSerID.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder interface of the Oppo (HeyTap) "com.heytap.openid" IdentifyService, written by hand the
 * way AIDL generates it, with only the member OppoOaidProvider calls.
 */
internal interface IOpenID : IInterface {
    fun getSerID(pkgName: String, sign: String, type: String): String?

    abstract class Stub : VendorBinder.Stub(DESCRIPTOR), IOpenID {
        override fun call(code: Int, data: Parcel): Any? = when (code) {
            // Reads must follow the order in which the proxy writes the arguments; a null String
            // in the parcel becomes an empty one.
            TRANSACTION_getSerID -> getSerID(
                data.readString().orEmpty(),
                data.readString().orEmpty(),
                data.readString().orEmpty()
            )
            else -> VendorBinder.UNKNOWN_CODE
        }

        private class Proxy(private val remote: IBinder) : IOpenID {
            override fun asBinder(): IBinder = remote

            override fun getSerID(pkgName: String, sign: String, type: String): String? =
                VendorBinder.readString(
                    remote, DESCRIPTOR, TRANSACTION_getSerID, pkgName, sign, type
                )
        }

        companion object {
            const val DESCRIPTOR = "com.heytap.openid.IOpenID"
            private const val TRANSACTION_getSerID = IBinder.FIRST_CALL_TRANSACTION + 0

            /**
             * A null binder yields null; a stub in this process is returned directly, otherwise
             * calls go through a Proxy.
             */
            fun asInterface(binder: IBinder?): IOpenID? =
                binder?.let { it.queryLocalInterface(DESCRIPTOR) as? IOpenID ?: Proxy(it) }
        }
    }
}
