/*
 * Gets the Lenovo OAID from the com.zui.deviceidservice system service. isSupported only checks
 * that this package is installed. fetch builds an explicit intent for the service's
 * DeviceidService component. It pairs that intent with two objects: an IGetter that turns a result
 * or an error into callback calls, and a RemoteCaller that reads the ID from a binder through
 * IDeviceidInterface. All three are handed to OAIDService.bind along with the context.
 */
package com.valneria.sdk.core.advertising_id_providers

import android.content.Context
import android.content.Intent

import com.valneria.sdk.core.advertising_id_providers.oaid.IGetter
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDException
import com.valneria.sdk.core.advertising_id_providers.oaid.OAIDService
import com.valneria.sdk.utils.ASLogger

import kotlinx.coroutines.CoroutineScope

import android.os.IBinder

/**
 * OAID provider for Lenovo devices using Deviceid service.
 *
 */
internal class LenovoOaidProvider(private val context: Context) : AdvertisingIdProvider {

    /**
     * A missing package throws NameNotFoundException, which the general catch logs and turns into
     * false.
     */
    override fun isSupported(): Boolean {
        return try {
            context.packageManager
                .getPackageInfo("com.zui.deviceidservice", 0) != null
        } catch (e: Exception) {
            ASLogger.error("Lenovo provider not supported: $e")
            false
        }
    }

    override fun fetch(scope: CoroutineScope, callback: AdvertisingIdProvider.Callback) {
        // Package and class are both named, so the intent can target only that one component.
        val intent = Intent().apply {
            setClassName(
                "com.zui.deviceidservice",
                "com.zui.deviceidservice.DeviceidService"
            )
        }

        val getter = object : IGetter {
            override fun onOAIDGetComplete(result: String) {
                // An empty result is reported as success with a null ID, not as an error.
                // isLimited is always false because this service gives no such flag.
                if (result.isNotEmpty()) {
                    ASLogger.debug("Lenovo OAID: $result")
                    callback.onAdvertisingIdAvailable(id = result, isLimited = false)
                } else {
                    ASLogger.error("Lenovo OAID is empty")
                    callback.onAdvertisingIdAvailable(id = null, isLimited = false)
                }

            }

            // A null error is replaced with a generic Exception, so the callback always receives a
            // non-null throwable.
            override fun onOAIDGetError(error: Exception?) {
                ASLogger.error("Lenovo OAID fetch failed ${error?.message}")
                callback.onAdvertisingIdError(error ?: Exception("Unknown OAID error"))
            }
        }

        // custom service callback
        val caller = object : OAIDService.RemoteCaller {
            // Failures are signalled by throwing OAIDException rather than returning a value. A
            // null interface and a false isSupport each get their own message, and getOAID is
            // reached only after both checks pass.
            override fun callRemoteInterface(binder: IBinder): String {
                val deviceidInterface = IDeviceidInterface.Stub.asInterface(binder)
                if (deviceidInterface == null) {
                    throw OAIDException("IDeviceidInterface is null")
                } else {
                    if (!deviceidInterface.isSupport()) {
                        throw OAIDException("IDeviceidInterface#isSupport returned false")
                    } else {
                        return deviceidInterface.getOAID()
                    }
                }
            }
        }

        OAIDService.bind(context, intent, getter, caller)
    }
}
