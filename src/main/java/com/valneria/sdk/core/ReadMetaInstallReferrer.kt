/*
 * Reads Meta install referrer details using the SDK's context, Meta app id and scope, and may
 * return null.
 */
package com.valneria.sdk.core

import com.valneria.sdk.core.attribution.MetaInstallReferrerDetails
import com.valneria.sdk.core.attribution.MetaInstallReferrerManager

internal suspend fun readMetaInstallReferrer(sdk: ValneRiaSDK): MetaInstallReferrerDetails? {
    return MetaInstallReferrerManager.read(sdk.context, sdk.metaAppId, sdk.sdkScope)
}
