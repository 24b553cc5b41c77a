/*
 * Receives each result the dispatcher delivers, including one cached before a listener was set.
 */
package com.valneria.sdk.core.deeplink

public interface DeepLinkListener {
    public fun onDeepLinking(result: DeepLinkResult)
}
