/*
 * Builds in-app event objects by merging the caller's event parameters with device and app values
 * read from one DeviceInfoProvider, and stamps each event with the current time when it is built.
 */
package com.valneria.sdk.core

import android.content.Context
import com.valneria.sdk.core.consent.ConsentPayload
import com.valneria.sdk.utils.Util

/**
 * Builds ValneRiaInAppEvent instances from static device info and dynamic event parameters.
 * Responsible for aggregating DeviceInfoProvider data with runtime context.
 */
class ValneRiaEventBuilder(private val context: Context) {

    /**
     * Created once when the builder is constructed and shared by every build call, each of which
     * reads its properties again.
     */
    private val deviceInfo = DeviceInfoProvider(context)

    /**
     * Only eventName is required; the map defaults to empty, the other arguments default to null,
     * and all of them go into the event as given.
     */
    fun build(
        eventName: String,
        eventValue: Map<String, Any?> = emptyMap(),
        cuid: String? = null,
        consentData: ConsentPayload? = null,
        deeplinkUrl: String? = null
    ): ValneRiaInAppEvent {
        // The timestamp and OAID come from Util on each call, not from the provider;
        // connectivityType fills the wifi field and deviceId fills valneriaDeviceId.
        return ValneRiaInAppEvent(
            eventName = eventName,
            eventTime = Util.calculateCurrentTimestamp(),
            eventValue = eventValue,
            appId = deviceInfo.appId,
            appName = deviceInfo.appName,
            appVersion = deviceInfo.appVersion,
            sdkVersion = deviceInfo.sdkVersion,
            deviceModel = deviceInfo.deviceModel,
            deviceBrand = deviceInfo.deviceBrand,
            deviceType = deviceInfo.deviceType,
            hardwareModel = deviceInfo.hardwareModel,
            deviceManufacturer = deviceInfo.deviceManufacturer,
            osVersion = deviceInfo.osVersion,
            userAgent = deviceInfo.userAgent,
            language = deviceInfo.language,
            countryCode = deviceInfo.countryCode,
            city = deviceInfo.city,
            wifi = deviceInfo.connectivityType,
            carrier = deviceInfo.carrier,
            ip = deviceInfo.ip,
            advertisingId = deviceInfo.advertisingId,
            valneriaDeviceId = deviceInfo.deviceId,
            cuid = cuid,
            oaid = Util.getUsableOaid(context),
            consentData = consentData,
            deeplinkUrl = deeplinkUrl
        )
    }
}
