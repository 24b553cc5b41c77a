/*
 * Records one applied consent state: its source, GDPR flag, which strings were present, three
 * nullable ad signals and when it was applied.
 */
package com.valneria.sdk.core

data class ConsentSnapshot(
    val source: ConsentSource,
    val gdprApplies: Int?,
    val tcStringPresent: Boolean,
    val gppPresent: Boolean,
    val adUserDataEnabled: Boolean?,
    val adPersonalizationEnabled: Boolean?,
    val adStorageEnabled: Boolean?,
    val appliedAtMillis: Long,
    val cmpDetected: Boolean = false
)
