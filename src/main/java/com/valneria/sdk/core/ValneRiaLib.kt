package com.valneria.sdk.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valneria.sdk.core.deeplink.DeepLinkListener
import com.valneria.sdk.utils.ASLogger

/**
 * Main ValneRia SDK facade, facilitating global SDK operations including starting, stopping,
 * and event tracking.
 *
 *
 * Users of the SDK should call [ValneRiaLib.initSdk] to initialize the SDK before
 * using any other methods.
 * Afterwards, you can utilize [ValneRiaLib.start], [ValneRiaLib.stop], and
 * [ValneRiaLib.trackEvent] for their respective operations.
 */
object ValneRiaLib {
    /**
     * The instance is built from the application context, which lives as long as the process, so
     * holding it in a static field does not keep an Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private var valneRiaSDK: ValneRiaSDK? = null

    /**
     * Initializes the ValneRia SDK with the specified context and development key.
     * This must be called before any other SDK methods are used, as it creates the necessary
     * internal SDK instance. Calls made after the SDK has been initialized are ignored.
     *
     * @param context The context used to initialize the SDK (will be converted to
     * application context internally).
     * @param devKey  Your development key, used to identify your application.
     */
    @JvmStatic
    fun initSdk(context: Context, devKey: String) {
        // Only the first call creates the instance. Later calls are ignored even when they pass a
        // different devKey, so the key cannot change for the rest of the process.
        if (valneRiaSDK == null) {
            // Converting to the application context means an Activity passed in by the caller is
            // never kept by the static instance.
            valneRiaSDK = ValneRiaSDK(context.applicationContext, devKey)
        }
    }

    /**
     * Starts the ValneRia SDK functionality.
     *
     *
     * This method should be called after [initSdk] has been invoked.
     * If a [ValneRiaRequestListener] is provided, the listener will be
     * called upon success or failure with the relevant error information.
     *
     * @param listener Optional callback to receive the result of the start operation.
     * If `null`, no callback will be invoked.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     * @see [ValneRiaRequestListener] for detailed callbacks.
     */
    @JvmStatic
    fun start(listener: ValneRiaRequestListener? = null) {
        // A null listener is forwarded, and the start result then goes unreported to the caller.
        checkInitialized().start(listener)
    }

    /**
     * Stops ValneRia SDK functionality.
     *
     * Call [start] again to resume after invoking this method.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun stop() {
        checkInitialized().stop()
    }

    /**
     * Sets the consent data object.
     *
     * @param consent The consent data object.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun setConsentData(consent: ValneRiaConsent) {
        checkInitialized().setConsentData(consent)
    }

    /**
     * Sets third-party sharing restriction information.
     *
     * @param sharing The third-party sharing restriction object
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun setThirdPartySharing(sharing: ValneRiaThirdPartySharing) {
        checkInitialized().setThirdPartySharing(sharing)
    }

    /**
     * Clears the third-party sharing information.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun clearThirdPartySharing() {
        // Clearing is the same setter called with null, so null stands for no sharing restriction.
        checkInitialized().setThirdPartySharing(null)
    }

    /**
     * Tracks a custom app event with an optional map of event values/parameters.
     *
     * @param eventName  The name of the event to track.
     * @param eventValue A map of additional data or parameters associated with the event.
     * @param listener   Optional callback for success or failure of the tracking
     * operation. If `null`, no callback will be invoked.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     * @see [ValneRiaRequestListener] for detailed callbacks.
     */
    @JvmStatic
    fun trackEvent(
        eventName: String,
        eventValue: Map<String, Any> = emptyMap(),
        listener: ValneRiaRequestListener? = null
    ) {
        // When the caller omits eventValue, an empty map is sent, never null.
        checkInitialized().trackEvent(eventName, eventValue, listener)
    }

    /**
     * Tracks a purchase event.
     *
     * @param productId The product id of the purchased item.
     * @param price     Purchase price.
     * @param currency  Purchase price currency code or currency name.
     * @param token     Purchase token.
     * @param listener  Optional callback for success or failure of the tracking operation.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun trackPurchase(
        productId: String,
        price: Double,
        currency: String,
        token: String,
        listener: ValneRiaRequestListener? = null
    ) {
        checkInitialized().trackPurchase(productId, price, currency, token, listener)
    }

    /**
     * Logs in-app ad revenue events.
     *
     * @param adRevenueData Contains ad revenue event information.
     * @param additionalParameters Optional additional parameters sent with the event.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmOverloads
    @JvmStatic
    fun logAdRevenue(
        adRevenueData: ASAdRevenueData,
        additionalParameters: Map<String, Any>? = null
    ) {
        // A null map is forwarded as null. Unlike trackEvent, no empty-map default replaces it.
        checkInitialized().logAdRevenue(adRevenueData, additionalParameters)
    }

    /**
     * Enable/Disable debug logcat logs for the ValneRia SDK.
     *
     * @param isDebug `true` to enable debug logs.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun setDebugLog(isDebug: Boolean) {
        checkInitialized().setDebugLog(isDebug)
    }

    /**
     * Sets app open debounce time in milliseconds to separate between two app opens.
     *
     * @param ms Debounce in milliseconds.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun setAppOpenDebounceMs(ms: Long) {
        // The value is forwarded without range checks, so zero or negative values reach the SDK as
        // given.
        checkInitialized().setAppOpenDebounceMs(ms)
    }

    /**
     * Sets the log level for the ValneRia SDK. Use [ASLogger.LogLevel] to control the verbosity of logs.
     *
     * @param logLevel The desired log level to be set.
     * @param isProd Set to `true` to enable logcat logs for a production app.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     * @see ASLogger.LogLevel
     */
    @JvmStatic
    fun setLogLevel(logLevel: ASLogger.LogLevel, isProd: Boolean = false) {
        // isProd defaults to false when a Kotlin caller leaves it out.
        checkInitialized().setLogLevel(logLevel, isProd)
    }

    /**
     * Enables / disables TCF data collection.
     *
     * @param enabled Boolean indicating whether to enable or disable TCF data collection.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun enableTCFDataCollection(enabled: Boolean) {
        checkInitialized().enableTCFDataCollection(enabled)
    }

    /**
     * Enables / disables Global Privacy Protocol (GPP) data collection.
     *
     * @param enabled Boolean indicating whether to enable or disable GPP data collection.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun enableGPPDataCollection(enabled: Boolean) {
        checkInitialized().enableGPPDataCollection(enabled)
    }

    /**
     * Refreshes consent from the current consent snapshot.
     *
     *
     * Call this after the user updates consent to sync consent state with ValneRia.
     *
     * @param hint User consent hint for GDPR applicability. Defaults to [ConsentHint.AUTO].
     * @param options Which TCF keys to extract. Defaults to [ConsentOptions.default_].
     *
     * @return The consent snapshot.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     * @see ConsentHint
     * @see ConsentOptions
     */
    @JvmOverloads
    @JvmStatic
    fun refreshConsent(
        hint: ConsentHint = ConsentHint.AUTO,
        options: ConsentOptions = ConsentOptions.default_()
    ): ConsentSnapshot {
        // The snapshot is produced by the SDK instance. Before initSdk this throws instead of
        // returning an empty snapshot.
        return checkInitialized().refreshConsent(hint, options)
    }

    /**
     * Sets up ValneRia-specific deepLink handling.
     *
     * @param listener Listener that receives deeplinks.
     *
     * @see DeepLinkListener
     */
    @JvmStatic
    fun setDeepLinkListener(listener: DeepLinkListener) {
        // This needs initialization like the others and throws before initSdk, although its doc
        // lists no @throws.
        checkInitialized().setDeepLinkListener(listener)
    }

    /**
     * Manually processes an intent to extract and handle deep links.
     *
     * @param intent The intent to process, e.g. one received in onNewIntent()
     *
     * @see setDeepLinkListener
     */
    @JvmStatic
    fun handleAppLinkIntent(intent: Intent?) {
        // A null intent is passed on unchanged; this method does not filter it. It still throws
        // before initSdk.
        checkInitialized().handleAppLinkIntent(intent)
    }

    /**
     * Sets branded domains for deep link handling.
     *
     * @param domains List of domains to be handled by the SDK
     */
    @JvmStatic
    fun setBrandedDomains(domains: List<String>) {
        // The list is forwarded as given, so an empty list reaches the SDK unchanged. It throws
        // before initSdk.
        checkInitialized().setBrandedDomains(domains)
    }

    /**
     * Set the Meta AppId.
     *
     * @param metaAppId The Meta AppId
     */
    @JvmStatic
    fun setMetaAppId(metaAppId: String) {
        // This throws before initSdk, like every other setter that uses the guard.
        checkInitialized().setMetaAppId(metaAppId)
    }

    /**
     * Adds ValneRia-specific paths for deeplink handling in push notifications.
     *
     * @param path ValneRia-specific paths for push notification deeplink
     * handling.
     */
    @JvmStatic
    fun addPushNotificationDeepLinkPath(vararg path: String) {
        // The varargs are copied into a List, so calling with no paths forwards an empty list.
        checkInitialized().addPushNotificationDeepLinkPath(path.toList())
    }

    /**
     * Handles a push notification.
     *
     * @param extras The extras of a received notification.
     *
     * @return If it returns `true`, the intent is an ValneRia push
     * notification and has been handled by the SDK. If it returns
     * `false`, no action was taken.
     */
    @JvmStatic
    fun handlePushNotification(extras: Bundle?): Boolean {
        // The answer comes only from the SDK instance, so this throws before initSdk instead of
        // returning false.
        return checkInitialized().handlePushNotification(extras)
    }

    /**
     * Handles a push notification.
     *
     * @param payload The payload of a received notification.
     *
     * @return If it returns `true`, the payload is an ValneRia push
     * notification and has been handled by the SDK. If it returns
     * `false`, no action was taken.
     */
    @JvmStatic
    fun handlePushNotification(payload: Map<String, Any>): Boolean {
        // Like the Bundle overload, this throws before initSdk instead of returning false.
        return checkInitialized().handlePushNotification(payload)
    }

    /**
     * Set the customer user id.
     *
     * @param cuid The customer user id.
     */
    @JvmStatic
    fun setCustomerUserId(cuid: String) {
        // This throws before initSdk, so the user id cannot be set ahead of initialization.
        checkInitialized().setCustomerUserId(cuid)
    }

    /**
     * Gets the ValneRia device ID.
     *
     * @return The ValneRia device ID, or `null` if the SDK is not initialized.
     */
    @JvmStatic
    fun getValneRiaDeviceId(): String? {
        // This is the only accessor that does not go through checkInitialized, so before initSdk
        // it returns null instead of throwing.
        return valneRiaSDK?.getValneRiaDeviceId()
    }

    /**
     * Checks if the ValneRia SDK is started.
     *
     * @return `true` if the SDK is started, `false` otherwise.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun isStarted(): Boolean {
        return checkInitialized().isStarted()
    }

    /**
     * Sets whether the OAID should be collected.
     *
     * @param isCollect `true` to collect the OAID.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun setCollectOaid(isCollect: Boolean) {
        checkInitialized().setCollectOaid(isCollect)
    }

    /**
     * Set the OAID data.
     *
     * @param oaid The OAID data.
     *
     * @throws IllegalArgumentException If [initSdk] has not been called prior to invoking this method.
     */
    @JvmStatic
    fun setOaidData(oaid: String) {
        checkInitialized().setOaidData(oaid)
    }

    /**
     * Every public method except initSdk and getValneRiaDeviceId goes through this guard.
     */
    private fun checkInitialized(): ValneRiaSDK {
        // Every method routed through here throws IllegalArgumentException before initSdk. The
        // @throws tags on the public methods name this type, so they must change together with it.
        return valneRiaSDK ?: throw IllegalArgumentException(
            "ValneRia SDK not initialized. Call ValneRiaLib.initSdk(context, devKey) before using other methods."
        )
    }
}
