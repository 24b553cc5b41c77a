package com.valneria.sdk.core.consent

import com.google.gson.annotations.SerializedName

data class ConsentPayload(
    @SerializedName("gdpr")
    val gdpr: ConsentData? = null,
    @SerializedName("gpp")
    val gpp: ConsentData.GPP? = null,

    // ConsentPayload carries three independent slots:
    //  - `gdpr`  -> ConsentData
    //  - `gpp`   -> ConsentData.GPP
    //  - `third_party_sharing` -> ThirdPartySharing
    @SerializedName("third_party_sharing")
    val thirdPartySharing: ThirdPartySharing? = null
) {
    /**
     * True only when all three slots are null, so a payload holding only GPP data is not empty.
     */
    val isEmpty: Boolean
        get() = gdpr == null && gpp == null && thirdPartySharing == null

    companion object {
        // Routes a single consent value into the right slot: GPP values
        // populate `gpp` only; everything else populates `gdpr`.
        // `thirdPartySharing` is always null from this helper.
        fun fromSingle(consent: ConsentData?): ConsentPayload = when (consent) {
            // A null consent gives a payload whose isEmpty is true.
            null -> ConsentPayload()
            is ConsentData.GPP -> ConsentPayload(gpp = consent)
            else -> ConsentPayload(gdpr = consent)
        }
    }
}
