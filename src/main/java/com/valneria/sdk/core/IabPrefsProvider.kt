/*
 * Returns the SharedPreferences instances to check as candidates for a given Context.
 */
package com.valneria.sdk.core

import android.content.Context
import android.content.SharedPreferences

interface IabPrefsProvider {
    fun getCandidates(context: Context): List<SharedPreferences>
}
