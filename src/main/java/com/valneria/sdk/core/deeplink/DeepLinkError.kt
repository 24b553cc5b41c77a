/*
 * Names the failure kinds a DeepLinkResult can report in its error field.
 */
package com.valneria.sdk.core.deeplink

public enum class DeepLinkError {
    TIMEOUT,
    NETWORK,
    HTTP_STATUS_CODE,
    UNEXPECTED,
    DEVELOPER_ERROR,
}
