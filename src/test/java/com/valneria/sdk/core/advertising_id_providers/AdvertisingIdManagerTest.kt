package com.valneria.sdk.core.advertising_id_providers

import android.content.pm.PackageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AdvertisingIdManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var answered: Pair<String?, Boolean>? = null

    /** The package of the maker service fetchId binds for this device, or null when it binds none. */
    private fun boundPackage(manufacturer: String, brand: String = manufacturer, installed: String? = null): String? {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(brand)
        val pm = shadowOf(app.packageManager)
        installed?.let { pm.installPackage(PackageInfo().apply { packageName = it }) }
        val shadow = shadowOf(app)
        shadow.clearStartedServices()
        answered = null
        AdvertisingIdManager.fetchId(app, CoroutineScope(Dispatchers.Unconfined), object : AdvertisingIdProvider.Callback {
            override fun onAdvertisingIdAvailable(id: String?, isLimited: Boolean) { answered = id to isLimited }
            override fun onAdvertisingIdError(exception: Exception) {}
        })
        installed?.let { pm.removePackage(it) }
        return generateSequence { shadow.nextStartedService }.lastOrNull()?.let { it.component?.packageName ?: it.`package` }
    }

    @Test fun providerIsChosenByMakerOrInstalledPackage() {
        assertEquals("com.asus.msa.SupplementaryDID", boundPackage("asus"))
        assertEquals("com.zui.deviceidservice", boundPackage("other", brand = "zuk"))
        assertEquals("com.android.creator", boundPackage("freeme"))
        // An OPLUS device reaches the extended provider even when it also reads as OPPO; realme is OPPO.
        assertEquals("com.coloros.mcs", boundPackage("OPLUS", brand = "OPPO"))
        assertEquals("com.heytap.openid", boundPackage("other", brand = "realme"))
        assertEquals("com.samsung.android.deviceidservice",
            boundPackage("samsung", installed = "com.samsung.android.deviceidservice"))
        assertEquals("com.qiku.id", boundPackage("360", installed = "com.qiku.id"))
        // Coolpad and MSA are found by their installed package; OnePlus always goes to MSA.
        assertEquals("com.coolpad.deviceidsupport", boundPackage("other", installed = "com.coolpad.deviceidsupport"))
        assertEquals("com.mdid.msa", boundPackage("other", installed = "com.mdid.msa"))
        assertEquals("com.mdid.msa", boundPackage("other", brand = "oneplus"))
        // Any other device has no provider: a null, unlimited id at once.
        assertEquals(null, boundPackage("other"))
        assertEquals(null to false, answered)
    }
}
