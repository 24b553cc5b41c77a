/*
 * Builds and enqueues one app_install event from install referrer parameters, optional Meta
 * install referrer details and click or deep-link data saved in ClickAttributionManager, then
 * tracks a follow-up app open. run() starts the Meta read concurrently, waits for the referrer
 * check, and then takes one of two paths depending on whether referrer parameters arrived. Both
 * paths mark the referrer as sent, set the last app-open timestamp, track the app open and clear
 * the saved click and deep-link data. applyMetaInstallReferrer is shared by both paths and can
 * reclassify the install as Non-organic.
 */
package com.valneria.sdk.core.attribution

import android.content.Context
import com.valneria.sdk.core.ValneRiaEventBuilder
import com.valneria.sdk.core.consent.ConsentPayload
import com.valneria.sdk.core.network.ValneriaInAppEventRequest
import com.valneria.sdk.core.network.mapToRequest
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Util
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the first install-attribution flow.
 */
internal class InstallAttributionOrchestrator(
    private val context: Context,
    private val clickAttributionManager: ClickAttributionManager,
    internal val readMetaInstallReferrer: suspend () -> MetaInstallReferrerDetails?,
    private val mapCampaignParams: (Map<String, String>) -> Map<String, Any?>,
    private val removeOriginalCampaignKeys: (MutableMap<String, Any?>) -> Unit,
    private val shouldAttributeInstall: (String?) -> Boolean,
    private val buildAppOpenParamsFromInstall: (Map<String, Any?>) -> Map<String, Any?>,
    private val setLastAppOpenTimestamp: (Long) -> Unit,
    private val enqueueEvent: (ValneriaInAppEventRequest) -> Unit,
    private val trackAppOpen: (Map<String, Any?>) -> Unit,
    private val getCuid: () -> String?,
    private val getConsent: () -> ConsentPayload?,
    private val checkInstallReferrer: suspend ((Map<String, String>) -> Unit) -> Unit = { callback ->
        InstallReferrerManager.checkInstallReferrer(context, callback)
    }
) {
    suspend fun run() {
        coroutineScope {
            // The Meta read overlaps with checkInstallReferrer, and any thrown error is logged and
            // turned into null so that it cannot abort the install event.
            val metaReferrerDeferred = async {
                runCatching { readMetaInstallReferrer() }
                    .onFailure { ASLogger.debug("Meta Install Referrer read failed: ${it.message}") }
                    .getOrNull()
            }
            // This is only set if the callback runs before checkInstallReferrer returns. A
            // callback that never fires, or fires later, leaves it null and sends the flow down
            // the fallback branch.
            var params: Map<String, String>? = null

            checkInstallReferrer { referrerParams ->
                params = referrerParams
            }

            // The await comes after the referrer check, so both sources are in hand before any
            // parameters are built.
            val metaReferrer = metaReferrerDeferred.await()

            params?.let { referrerParams ->
                val installEventParams = referrerParams.toMutableMap<String, Any?>()

                // putAll lets mapped names replace same-named raw keys. The original keys are then
                // stripped from the merged map, and only after that is the Meta data applied, so
                // it sees the mapped as_status.
                val mappedCampaignParams = mapCampaignParams(referrerParams)
                installEventParams.putAll(mappedCampaignParams)
                removeOriginalCampaignKeys(installEventParams)
                applyMetaInstallReferrer(installEventParams, metaReferrer)

                // The saved click id only fills a gap. A click_id already supplied by the referrer
                // or the campaign mapping is kept.
                if (!installEventParams.containsKey("click_id")) {
                    clickAttributionManager.getClickId()?.let {
                        installEventParams["click_id"] = it
                    }
                }

                if (!installEventParams.containsKey("click_time")) {
                    clickAttributionManager.getClickTime()?.let {
                        installEventParams["click_time"] = it
                    }
                }

                // Deep-link values only add missing keys, under their mapped SDK names, and blank
                // values are skipped.
                clickAttributionManager.getSavedDeepLinkParams()?.let { dlParams ->
                    for ((k, v) in dlParams) {
                        val mapped = Util.toSdkFieldName(k)
                        if (!installEventParams.containsKey(mapped) && v.isNotBlank()) {
                            installEventParams[mapped] = v
                        }
                    }
                }

                // Diagnostic logging is wrapped in runCatching so that a logging error cannot stop
                // the event from being sent.
                runCatching {
                    val interesting = listOf(
                        "pid",
                        "campaign",
                        "campaign_id",
                        "sub1",
                        "sub2",
                        "sub3",
                        "sub4",
                        "sub5",
                        "site_id",
                        "adset",
                        "adset_id",
                        "click_lookback",
                        "viewthrough_lookback",
                        "is_retargeting",
                        "as_status",
                        "http_referrer",
                        "click_id",
                        "click_time",
                    )
                    val present = interesting.filter { installEventParams[it] != null }
                    ASLogger.debug(
                        "INSTALL as_status=${installEventParams["as_status"]} keys=$present"
                    )
                }

                val eventModel = ValneRiaEventBuilder(context).build(
                    "app_install",
                    installEventParams,
                    getCuid(),
                    getConsent(),
                    clickAttributionManager.getRawLinkURL()
                )

                // as_status may already be Non-organic after the Meta step. A value that is not a
                // String reaches shouldAttributeInstall as null.
                val incrementAttribution = shouldAttributeInstall(
                    installEventParams["as_status"] as? String
                )

                enqueueEvent(eventModel.mapToRequest(incrementAttribution))

                // Marked as sent only after the install request has been enqueued.
                InstallReferrerManager.markAsSent(context)

                val appOpenParams = buildAppOpenParamsFromInstall(installEventParams)

                runCatching {
                    ASLogger.debug(
                        "APP_OPEN(after install) as_status=${appOpenParams["as_status"]} keys=${appOpenParams.keys.toList()}"
                    )
                }
                // The timestamp is recorded before trackAppOpen is called.
                setLastAppOpenTimestamp(Util.calculateCurrentTimestamp())
                trackAppOpen(appOpenParams)


                // Clearing happens last, after both events have read the click and deep-link data.
                clickAttributionManager.clearClickInfo()
                clickAttributionManager.clearDeepLinkParams()

            } ?: run {
                // Fallback for when no referrer parameters were delivered: the install is built
                // from the saved click data, deep-link data and Meta data only.
                val eventParams = mutableMapOf<String, Any?>()

                clickAttributionManager.getClickId()?.let { eventParams["click_id"] = it }
                clickAttributionManager.getClickTime()?.let { eventParams["click_time"] = it }

                clickAttributionManager.getSavedDeepLinkParams()?.forEach { (k, v) ->
                    val mappedKey = Util.toSdkFieldName(k)
                    // Unlike the main branch, these values overwrite earlier ones. A deep-link key
                    // that maps to click_id replaces the saved click id.
                    if (mappedKey.isNotBlank() && v.isNotBlank()) {
                        eventParams[mappedKey] = v
                    }
                }

                // Set after the deep-link copy, so any deep-link values for these keys are
                // replaced by empty strings. Meta can still turn "" into Non-organic.
                eventParams["as_status"] = ""
                eventParams["http_referrer"] = ""
                applyMetaInstallReferrer(eventParams, metaReferrer)

                val eventModel = ValneRiaEventBuilder(context).build(
                    "app_install",
                    eventParams,
                    getCuid(),
                    getConsent(),
                    clickAttributionManager.getRawLinkURL()
                )

                // The attribution flag is decided from as_status, which here is either "" or,
                // after the Meta step, Non-organic.
                enqueueEvent(eventModel.mapToRequest(shouldAttributeInstall(eventParams["as_status"] as? String)))
                InstallReferrerManager.markAsSent(context)

                // The app open carries only click_id (when it is a String) and click_time, rather
                // than going through buildAppOpenParamsFromInstall.
                val appOpenParams = mutableMapOf<String, Any?>()
                (eventParams["click_id"] as? String)?.let { appOpenParams["click_id"] = it }
                eventParams["click_time"]?.let { appOpenParams["click_time"] = it }
                
                setLastAppOpenTimestamp(Util.calculateCurrentTimestamp())
                trackAppOpen(appOpenParams)
                
                clickAttributionManager.clearClickInfo()
                clickAttributionManager.clearDeepLinkParams()
            }
        }
    }

    // Adds Meta metadata keys to params and, when a payload is extracted, may set referrer_api to
    // meta and as_status to Non-organic. With a null referrer, params stay unchanged.
    private fun applyMetaInstallReferrer(
        params: MutableMap<String, Any?>,
        metaReferrer: MetaInstallReferrerDetails?
    ) {
        if (metaReferrer == null) return

        params["meta_referrer"] = metaReferrer.installReferrer
        // Both values are stored as strings, with the CT flag as "1" or "0".
        params["meta_actual_timestamp"] = metaReferrer.actualTimestampSec.toString()
        params["meta_is_ct"] = if (metaReferrer.isCt) "1" else "0"
        params["meta_referrer_source"] = metaReferrer.source

        // An encrypted payload in the referrer can upgrade the install to Non-organic.
        val payload = MetaReferrerPayloadExtractor.extractFromReferrerString(metaReferrer.installReferrer)
        // Without a payload, only the metadata keys are added and the classification is left
        // untouched.
        if (payload == null) {
            ASLogger.debug("Meta Install Referrer: no valid encrypted payload — attached as metadata only")
            return
        }

        params["meta_referrer_provider_data"] = payload.data
        params["meta_referrer_provider_nonce"] = payload.nonce

        // A Non-organic classification resolved by another referrer wins;
        // meta keys remain as metadata in that case.
        val currentStatus = params["as_status"] as? String
        val currentApi = params["referrer_api"] as? String
        // Example: as_status Non-organic with referrer_api google keeps google. A missing or
        // different status, or an api already set to meta, is overwritten with meta and
        // Non-organic.
        if (currentStatus == "Non-organic" && currentApi != "meta") {
            // When no referrer_api is set, the log names rightlink as the source that is kept.
            ASLogger.debug("Meta Install Referrer: keeping ${currentApi ?: "rightlink"} classification — meta keys attached as metadata")
            return
        }

        params["referrer_api"] = "meta"
        params["as_status"] = "Non-organic"
    }


}
