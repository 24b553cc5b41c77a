/*
 * Holds one ad revenue amount with its currency and source networks.
 */
package com.valneria.sdk.core

data class ASAdRevenueData(
    val monetizationNetwork: String,
    val mediationNetwork: ASMediationNetwork,
    val currencyIso4217Code: String,
    val revenue: Double
)
