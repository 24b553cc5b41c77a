package com.valneria.sdk.core.advertising_id_providers.oaid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.valneria.sdk.utils.ASLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Service connection helper for obtaining OAID or AAID from bound services.
 */
class OAIDService private constructor(context: Context, private val getter: IGetter, private val caller: RemoteCaller) :
  ServiceConnection {
  private val appContext: Context = context.applicationContext
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Guarantees at most one getter call, whichever of timeout, connection, binding death or null
   * binding comes first.
   */
  private val isCompleted = AtomicBoolean(false)

  /**
   * Interface for making remote service calls.
   */
  fun interface RemoteCaller {
    /**
     * Calls remote interface to retrieve OAID/AAID.
     *
     * @param binder The IBinder service
     * @return The retrieved OAID/AAID string
     */
    fun callRemoteInterface(binder: IBinder): String
  }

  private fun bind(intent: Intent) {
    try {
      // A refused binding throws here and is reported through the catch below, with no timeout
      // posted.
      if (!appContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
        throw OAIDException("Service binding failed")
      }

      ASLogger.debug("Service has been bound: $intent")

      // Set a timeout to prevent indefinite waiting
      handler.postDelayed({
        if (isCompleted.compareAndSet(false, true)) {
          ASLogger.warn("Service binding timed out after ${BIND_TIMEOUT_MS}ms: $intent")
          safeUnbind()
          getter.onOAIDGetError(OAIDException("Service binding timed out"))
        }
      }, BIND_TIMEOUT_MS)
    } catch (e: Exception) {
      isCompleted.set(true)
      getter.onOAIDGetError(e)
    }
  }

  private fun safeUnbind() {
    try {
      appContext.unbindService(this)
      ASLogger.debug("Service has been unbound")
    } catch (e: Exception) {
      ASLogger.error("Failed to unbind service: $e")
    }
  }

  override fun onServiceConnected(name: ComponentName, service: IBinder) {
    // Cancels the pending timeout; the handler carries no other messages.
    handler.removeCallbacksAndMessages(null)

    // Check if already handled (timeout may have fired)
    if (!isCompleted.compareAndSet(false, true)) {
      ASLogger.debug("Service connected after timeout, ignoring: ${name.className}")
      safeUnbind()
      return
    }

    ASLogger.debug("Service has been connected: ${name.className}")
    try {
      val id = caller.callRemoteInterface(service)
      // An empty id counts as a failure, not a result.
      if (id.isNotEmpty()) {
        ASLogger.debug("OAID/AAID acquire success: $id")
        getter.onOAIDGetComplete(id)
      } else {
        throw OAIDException("OAID/AAID acquire failed")
      }
    } catch (e: Exception) {
      ASLogger.error(e.toString())
      getter.onOAIDGetError(e)
    } finally {
      // Unbinds after every reply, successful or not, so the binding ends once the id is read or
      // fails.
      safeUnbind()
    }
  }

  override fun onServiceDisconnected(name: ComponentName) {
    // Reports nothing, leaving the outcome to the other callbacks or the timeout.
    ASLogger.debug("Service has been disconnected: ${name.className}")
  }

  override fun onBindingDied(name: ComponentName) {
    ASLogger.debug("Service binding died: ${name.className}")

    handler.removeCallbacksAndMessages(null)
    if (isCompleted.compareAndSet(false, true)) {
      safeUnbind()
      getter.onOAIDGetError(OAIDException("Service binding died"))
    }
  }

  override fun onNullBinding(name: ComponentName) {
    ASLogger.debug("Service returned null binding: ${name.className}")

    handler.removeCallbacksAndMessages(null)
    if (isCompleted.compareAndSet(false, true)) {
      safeUnbind()
      getter.onOAIDGetError(OAIDException("Service returned null binding"))
    }
  }

  companion object {
    /**
     * Five seconds between a successful bind and the timeout error.
     */
    private const val BIND_TIMEOUT_MS = 5000L

    /**
     * Binds to the service described by the given intent.
     *
     * @param context The application context
     * @param intent The intent identifying the service
     * @param getter The callback for OAID result
     * @param caller The remote interface caller
     */
    fun bind(context: Context, intent: Intent, getter: IGetter, caller: RemoteCaller) {
      // A fresh instance per request, so completion state and timeout are never shared between
      // requests.
      val service = OAIDService(context, getter, caller)
      service.bind(intent)
    }
  }
}
