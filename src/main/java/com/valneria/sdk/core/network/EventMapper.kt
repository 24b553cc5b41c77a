/*
 * Turns an in-app event into its network request and back, cleaning the free-form event value on
 * the way out. mapToRequest runs the value through sanitizeMap, which recurses with sanitizeValue
 * and sanitizeList; any collection left empty becomes null, so its parent drops it too.
 * mapFromRequest copies fields back without sanitizing, and its call passes no event_uuid,
 * retry_count or attributed, so those are lost on the round trip.
 */
package com.valneria.sdk.core.network

import com.valneria.sdk.core.ValneRiaInAppEvent
import com.valneria.sdk.utils.ASLogger
import java.util.UUID

/**
 * Converts [ValneRiaInAppEvent] to [ValneriaInAppEventRequest] and back.
 *
 * Contract rules enforced here:
 * - Event values are sanitized to contract-safe scalar-like types only.
 * - Unsupported nested values are dropped fail-safe.
 * - `requestIdentifier` is always a fresh UUID.
 * - [attributed] defaults to `null` (unset) unless the caller explicitly passes a value.
 */
internal fun ValneRiaInAppEvent.mapToRequest(attributed: Boolean? = null): ValneriaInAppEventRequest =
    ValneriaInAppEventRequest(
        event_name = eventName,
        event_time = eventTime,
        event_value = eventValue?.let { sanitizeMap(it) },
        app_id = appId,
        app_name = appName,
        app_version = appVersion,
        sdk_version = sdkVersion ?: "unknown",
        platform = platform,
        device_model = deviceModel,
        device_brand = deviceBrand,
        device_type = deviceType,
        hardware_model = hardwareModel,
        device_manufacturer = deviceManufacturer,
        os_version = osVersion,
        user_agent = userAgent,
        language = language,
        country_code = countryCode,
        city = city,
        wifi = wifi,
        carrier = carrier,
        ip = ip,
        advertising_id = advertisingId,
        valneria_device_id = valneriaDeviceId,
        cuid = cuid,
        oaid = oaid,
        deeplink_url = deeplinkUrl,
        attributed = attributed, // caller-controlled
        consent_data = consentData,
        event_uuid = UUID.randomUUID().toString(),
        retry_count = 0,
    )

/**
 * Normalizes a nested value to one of: [String], [Number], [Boolean],
 * [Map<String, Any>], or [List<Any>]. Any other type is dropped fail-safe.
 */
private fun sanitizeValue(value: Any?): Any? {
    // Only scalars and nested maps or lists survive; a null result tells the calling sanitizeMap
    // or sanitizeList to drop the entry.
    return when (value) {
        null -> null
        is String -> value
        is Number -> value
        is Boolean -> value
        is Map<*, *> -> sanitizeMap(value)
        is List<*> -> sanitizeList(value)
        else -> {
            // runCatching stops a failure while logging from breaking the mapping of the whole
            // event.
            runCatching {
                ASLogger.debug(
                    "Dropping unsupported event_value type: %s",
                    value::class.java.name,
                )
            }
            null
        }
    }
}

/**
 * Returns null rather than an empty map. For example, mapOf("a" to emptyMap<String, Any>(), 1 to
 * "x") loses "a" because its inner map sanitizes to null, and loses 1 because the key is not a
 * String, so the result is null.
 */
private fun sanitizeMap(map: Map<*, *>): Map<String, Any>? {
    return map.mapNotNull { (k, v) ->
        val key = k as? String ?: return@mapNotNull null
        val sanitized = sanitizeValue(v) ?: return@mapNotNull null
        key to sanitized
    }.toMap().takeIf { it.isNotEmpty() }
}

private fun sanitizeList(list: List<*>): List<Any>? {
    // Keeps element order. For example, listOf(null, Any(), "x") becomes ["x"], and a list with no
    // surviving element becomes null.
    return list.mapNotNull { sanitizeValue(it) }.takeIf { it.isNotEmpty() }
}

/**
 * Converts [ValneriaInAppEventRequest] back to [ValneRiaInAppEvent].
 */
internal fun ValneriaInAppEventRequest.mapFromRequest(): ValneRiaInAppEvent =
    ValneRiaInAppEvent(
        eventName = event_name,
        eventTime = event_time,
        eventValue = event_value,
        appId = app_id,
        appName = app_name,
        appVersion = app_version,
        sdkVersion = sdk_version,
        platform = platform,
        deviceModel = device_model,
        deviceBrand = device_brand,
        deviceType = device_type,
        hardwareModel = hardware_model,
        deviceManufacturer = device_manufacturer,
        osVersion = os_version,
        userAgent = user_agent,
        language = language,
        countryCode = country_code,
        city = city,
        wifi = wifi,
        carrier = carrier,
        ip = ip,
        advertisingId = advertising_id,
        valneriaDeviceId = valneria_device_id ?: "",
        cuid = cuid,
        oaid = oaid,
        consentData = consent_data,
        deeplinkUrl = deeplink_url,
    )
