/*
 * Holds one in-app event as a request body: the event name, time and optional value map, together
 * with app, device, network, identifier, attribution, consent and delivery fields. Each property's
 * SerializedName fixes the JSON key Gson reads and writes, so renaming a Kotlin property does not
 * change the wire format.
 */
package com.valneria.sdk.core.network

import com.valneria.sdk.core.consent.ConsentPayload
import com.google.gson.annotations.SerializedName

/**
 * Only event_name, event_time, app_id, sdk_version and platform must be passed; every other
 * property defaults to null, so a caller can build a minimal event and add fields with copy, for
 * example copy(retry_count = 1), which keeps all other values. Being a data class, two requests
 * with equal fields compare equal.
 */
data class ValneriaInAppEventRequest(
    @SerializedName("event_name") val event_name: String,
    @SerializedName("event_time") val event_time: Long,
    @SerializedName("event_value") val event_value: Map<String, Any>? = null,
    @SerializedName("app_id") val app_id: String,
    @SerializedName("app_name") val app_name: String? = null,
    @SerializedName("app_version") val app_version: String? = null,
    @SerializedName("sdk_version") val sdk_version: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("device_model") val device_model: String? = null,
    @SerializedName("device_brand") val device_brand: String? = null,
    @SerializedName("device_type") val device_type: String? = null,
    @SerializedName("hardware_model") val hardware_model: String? = null,
    @SerializedName("device_manufacturer") val device_manufacturer: String? = null,
    @SerializedName("os_version") val os_version: String? = null,
    @SerializedName("user_agent") val user_agent: String? = null,
    @SerializedName("language") val language: String? = null,
    @SerializedName("country_code") val country_code: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("wifi") val wifi: Boolean? = null,
    @SerializedName("carrier") val carrier: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("advertising_id") val advertising_id: String? = null,
    @SerializedName("valneria_device_id") val valneria_device_id: String? = null,
    @SerializedName("cuid") val cuid: String? = null,
    @SerializedName("oaid") val oaid: String? = null,
    @SerializedName("deeplink_url") val deeplink_url: String? = null,
    @SerializedName("attributed") val attributed: Boolean? = null,
    @SerializedName("consent_data") val consent_data: ConsentPayload? = null,
    @SerializedName("event_uuid") val event_uuid: String? = null,
    @SerializedName("retry_count") val retry_count: Int? = null,
    @SerializedName("sent_at") val sent_at: Long? = null,
    @SerializedName("queue_size") val queue_size: Int? = null
)
