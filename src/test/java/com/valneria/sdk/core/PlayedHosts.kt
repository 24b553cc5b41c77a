/*
 * Fakes two device hosts that Robolectric lacks: Play's install referrer service, bound through
 * the shadow application to a Binder stub, and the Facebook app's referrer ContentProvider. Each
 * first installs a fake package through the shadow package manager so package lookups find the
 * host. MetaProvider keeps its answer row and the URIs it was asked in companion state shared
 * between the test and the provider instance Robolectric builds; playMetaProvider resets both
 * before creating the provider.
 */
package com.valneria.sdk.core

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Device hosts that are absent under Robolectric, played for the tests that need them. */
object PlayedHosts {
    /**
     * configure runs last, so a caller can read or override the fields set above, as the referrer
     * service does with applicationInfo.
     */
    private fun installPackage(name: String, version: Int = 1, configure: PackageInfo.() -> Unit = {}) {
        val pm = RuntimeEnvironment.getApplication().packageManager
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = name
            // versionCode is deprecated on newer APIs, hence the suppression.
            @Suppress("DEPRECATION")
            versionCode = version
            applicationInfo = ApplicationInfo().apply { packageName = name }
            configure()
        })
    }

    /** Play's install referrer service, answering every read with [referrer] (read anew each time). */
    fun playInstallReferrer(referrer: () -> String) {
        val play = "com.android.vending"
        val component = ComponentName(play, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        installPackage(play, version = 90_000_000) {
            services = arrayOf(ServiceInfo().apply {
                packageName = play
                name = component.className
                applicationInfo = this@installPackage.applicationInfo
            })
        }
        // The stub builds a fresh Bundle on every call and calls referrer() each time, so a test
        // can change the answer between reads.
        val binder = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", referrer())
                // The click timestamp is 100 seconds before the install-begin timestamp.
                putLong("referrer_click_timestamp_seconds", 1_700_000_000L)
                putLong("install_begin_timestamp_seconds", 1_700_000_100L)
            }
        }
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
        // Binding with an intent of this action and component now connects to the stub above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
    }

    const val FACEBOOK_AUTHORITY = "com.facebook.katana.provider.InstallReferrerProvider"

    /** The Facebook app with its referrer provider; [row] is what it answers, null for no row. */
    fun playMetaProvider(row: Array<Any?>?, owner: String = "com.facebook.katana") {
        installPackage(owner) {
            // The provider is declared in the fake package so the authority resolves to the
            // owner's package.
            providers = arrayOf(ProviderInfo().apply { authority = FACEBOOK_AUTHORITY; packageName = owner; name = "Provider" })
        }
        MetaProvider.row = row
        MetaProvider.asked.clear()
        // Creating it with the authority registers it, so content queries to that authority reach
        // this class.
        Robolectric.buildContentProvider(MetaProvider::class.java).create(FACEBOOK_AUTHORITY)
    }

    class MetaProvider : ContentProvider() {
        companion object {
            /**
             * Volatile so a row set by the test is seen by whichever thread queries the provider.
             */
            @Volatile var row: Array<Any?>? = null
            /**
             * A copy-on-write list lets the test read the asked URIs while the provider appends
             * from another thread.
             */
            val asked = java.util.concurrent.CopyOnWriteArrayList<Uri>()
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("install_referrer", "actual_timestamp", "is_ct")).apply {
                asked.add(uri)
                // With a null row the cursor has the columns but no rows.
                row?.let { addRow(it) }
            }
        /**
         * The provider is read-only: getType and insert answer null, delete and update report zero
         * rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
