package com.valneria.sdk.core.advertising_id_providers

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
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

    /** What [Stub.call] returns for a code that its interface does not know. */
    val UNKNOWN_CODE = Any()

    /**
     * Stub side: registers itself under [descriptor], answers INTERFACE_TRANSACTION, checks the
     * token of a call and writes what [call] returns (a String, null or a Boolean) as the reply.
     */
    abstract class Stub(private val descriptor: String) : Binder(), IInterface {
        init {
            attachInterface(this, descriptor)
        }

        override fun asBinder(): IBinder = this

        /** Reads the arguments of call [code] from [data] and answers it. */
        protected abstract fun call(code: Int, data: Parcel): Any?

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(descriptor)
                return true
            }
            if (code !in IBinder.FIRST_CALL_TRANSACTION..IBinder.LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface(descriptor)
            val result = call(code, data)
            if (result === UNKNOWN_CODE) return super.onTransact(code, data, reply, flags)
            reply?.writeNoException()
            if (result is Boolean) {
                reply?.writeInt(if (result) 1 else 0)
            } else {
                reply?.writeString(result as String?)
            }
            return true
        }
    }
}
