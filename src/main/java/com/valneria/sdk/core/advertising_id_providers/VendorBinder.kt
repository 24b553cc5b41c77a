package com.valneria.sdk.core.advertising_id_providers

import android.os.IBinder
import android.os.Parcel

/**
 * Parcel plumbing shared by the hand-written vendor binder interfaces of this package, laid out
 * the way AIDL generates it. Calls carry only String arguments and answer a String or a Boolean
 * (an int, as AIDL writes it).
 */
internal object VendorBinder {

    /**
     * Proxy side: calls [code] on [remote] with [args] and reads a String reply.
     */
    fun readString(remote: IBinder, descriptor: String, code: Int, vararg args: String): String? =
        transact(remote, descriptor, code, args) { it.readString() }

    /**
     * Proxy side: calls [code] on [remote] with [args] and reads a Boolean reply.
     */
    fun readBoolean(remote: IBinder, descriptor: String, code: Int, vararg args: String): Boolean =
        transact(remote, descriptor, code, args) { it.readInt() != 0 }

    private fun <R> transact(
        remote: IBinder,
        descriptor: String,
        code: Int,
        args: Array<out String>,
        read: (Parcel) -> R
    ): R {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            args.forEach { data.writeString(it) }
            remote.transact(code, data, reply, 0)
            reply.readException()
            return read(reply)
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * Stub side: answers INTERFACE_TRANSACTION, checks the token of a call and writes what [call]
     * returns (a String, null or a Boolean) as the reply. [call] reads its own arguments from the
     * data parcel and, for a code it does not know, returns super.onTransact from the Stub itself.
     */
    inline fun onTransact(
        descriptor: String,
        code: Int,
        data: Parcel,
        reply: Parcel?,
        call: () -> Any?
    ): Boolean {
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply?.writeString(descriptor)
            return true
        }
        if (code in IBinder.FIRST_CALL_TRANSACTION..IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(descriptor)
        }
        val result = call()
        reply?.writeNoException()
        if (result is Boolean) {
            reply?.writeInt(if (result) 1 else 0)
        } else {
            reply?.writeString(result as String?)
        }
        return true
    }
}
