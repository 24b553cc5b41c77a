/*
 * Checks whether the com.miui.analytics package is installed and reads an OAID reflectively from a
 * platform class on an IO coroutine. The result or the exception goes to the callback on that IO
 * thread. fetch does not call isSupported itself, so callers decide whether to fetch.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import com.valneria.sdk.utils.ASLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XiaomiOaidProvider(private val context: Context) : AdvertisingIdProvider {
  override fun isSupported(): Boolean {
    return try {
      // getPackageInfo throws for a missing package, which the catch turns into false.
      context.packageManager.getPackageInfo("com.miui.analytics", 0) != null
    } catch (e: Exception) {
      false
    }
  }

  override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
    scope.launch(Dispatchers.IO) {
      try {
        val idProviderImpl = Class.forName("com.android.id.impl.IdProviderImpl")
        val instance = idProviderImpl.getDeclaredConstructor().newInstance()
        val getOAID = idProviderImpl.getMethod("getOAID", Context::class.java)
        // as? yields null when the method returns null or a non-String, and that null is still
        // reported as available.
        val oaid = getOAID.invoke(instance, context) as? String
        ASLogger.debug("Xiaomi OAID: $oaid, limitAdTracking=false")
        callback.onAdvertisingIdAvailable(oaid, false)
      } catch (e: Exception) {
        // A missing class or method, a failed constructor or a throwing getOAID all end here.
        ASLogger.error("Failed to fetch Xiaomi OAID: $e")
        callback.onAdvertisingIdError(e)
      }
    }
  }
}
