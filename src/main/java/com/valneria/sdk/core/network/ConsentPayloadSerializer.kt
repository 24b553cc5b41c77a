/*
 * Converts a consent payload into a nested Gson JSON object, placing each consent variant under
 * its own key. serialize picks one block for the gdpr field by its concrete type, then adds the
 * independent gpp and third-party sharing blocks on top. Each private builder makes one
 * sub-object, and they share no state.
 */
package com.valneria.sdk.core.network

import com.valneria.sdk.core.consent.ConsentData
import com.valneria.sdk.core.consent.ConsentPayload
import com.valneria.sdk.core.consent.ThirdPartySharing
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class ConsentPayloadSerializer : JsonSerializer<ConsentPayload> {

    // Null optional fields are omitted from the manual consent object.
    private fun manualObject(src: ConsentData.Manual) = JsonObject().apply {
        // The gdpr_applies key is always written, unlike the three optional flags below.
        addProperty("gdpr_applies", src.gdpr_applies)
        src.ad_user_data_enabled?.let { addProperty("ad_user_data_enabled", it) }
        src.ad_personalization_enabled?.let { addProperty("ad_personalization_enabled", it) }
        src.ad_storage_enabled?.let { addProperty("ad_storage_enabled", it) }
    }

    private fun tcfObject(src: ConsentData.TCF) = JsonObject().apply {
        addProperty("cmp_sdk_version", src.cmp_sdk_version)
        addProperty("tcstring", src.tcstring)
        addProperty("cmp_sdk_id", src.cmp_sdk_id)
        addProperty("gdpr_applies", src.gdpr_applies)
        addProperty("policy_version", src.policy_version)
    }

    private fun sharingObject(src: ThirdPartySharing) = JsonObject().apply {
        addProperty("opt_out", src.opt_out)
    }

    private fun gppObject(src: ConsentData.GPP) = JsonObject().apply {
        addProperty("gpp_string", src.gpp_string)
        val sids = JsonArray()
        // Each section id is converted with toInt and stored as a JSON number, so an empty list
        // yields an empty array.
        src.gpp_sid.forEach { sids.add(it.toInt()) }
        add("gpp_sid", sids)
    }

    override fun serialize(
        src: ConsentPayload?,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement {
        // A null or empty payload becomes JSON null rather than an empty object.
        if (src == null || src.isEmpty) return JsonNull.INSTANCE
        return JsonObject().apply {
            // A GPP gdpr value writes the same gpp key as the separate gpp field below, and
            // JsonObject keeps one member per name, so when both are set the later block wins.
            src.gdpr?.let { data ->
                when (data) {
                    is ConsentData.Manual -> add("manual", manualObject(data))
                    is ConsentData.TCF -> add("tcf", tcfObject(data))
                    is ConsentData.GPP -> add("gpp", gppObject(data))
                }
            }
            // Independent planes — emitted on top of the gdpr data payload.
            src.gpp?.let { add("gpp", gppObject(it)) }
            // The sharing block is emitted only when present and carries just opt_out.
            src.thirdPartySharing?.let { add("third_party_sharing", sharingObject(it)) }
        }
    }
}
