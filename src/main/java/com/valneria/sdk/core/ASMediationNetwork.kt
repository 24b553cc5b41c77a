/*
 * Lists the mediation networks that an ad revenue record can name, each paired with a lowercase
 * string held in networkName.
 */
package com.valneria.sdk.core

enum class ASMediationNetwork(val networkName: String) {
    APPLOVIN_MAX("applovin_max"),
    GOOGLE_ADMOB("google_admob"),
    IRONSOURCE("ironsource"),
    CHARTBOOST("chartboost"),
    TOPON("topon"),
    TRADPLUS("tradplus"),
    ADMOST("admost"),
    APPODEAL("appodeal"),
    FYBER("fyber"),
    UNITY("unity"),
    YANDEX("yandex"),
    CUSTOM_MEDIATION("custom_mediation"),
    /**
     * The string value adds a _network suffix that the constant name lacks.
     */
    DIRECT_MONETIZATION("direct_monetization_network"),
    OTHER("other");
}
