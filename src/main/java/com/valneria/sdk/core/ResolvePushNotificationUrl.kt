/*
 * Tries the URL as a short link, delivers it as a raw deep link if that fails, then calls onDone.
 */
package com.valneria.sdk.core

internal suspend fun resolvePushNotificationUrl(sdk: ValneRiaSDK, url: String, onDone: () -> Unit) {
    val handled = sdk.resolveAndProcessShortLink(url)
    if (!handled) {
        sdk.deliverRawDeepLink(url)
    }
    onDone()
}
