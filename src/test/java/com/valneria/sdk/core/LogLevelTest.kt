/*
 * Checks which log priorities reach Robolectric's ShadowLog under the SDK's debug switch, its log
 * level and the production flag. levelsWritten clears the captured log, triggers one debug line
 * and one warning, and returns the priorities of just those two lines. The After method puts the
 * logger back to INFO without production mode, so a level set here does not carry into other
 * tests.
 */
package com.valneria.sdk.core

import android.util.Log
import com.valneria.sdk.utils.ASLogger
import com.valneria.sdk.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogLevelTest {
    @Before fun setUp() = TestBackend.reset()

    /**
     * ASLogger keeps its level outside the SDK instance, so it is restored after each test.
     */
    @After fun restoreDefaultLevel() = ASLogger.setLogLevel(ASLogger.LogLevel.INFO, false)

    /** Levels at which a debug line (setOaidData) and a warning (a dropped ad revenue) were written. */
    private fun levelsWritten(): Set<Int> {
        ShadowLog.clear()
        ValneRiaLib.setOaidData("log-probe")
        // A revenue of 0.0 is refused with the "revenue must be > 0" warning, which is the probe's
        // warning line.
        ValneRiaLib.logAdRevenue(ASAdRevenueData("net", ASMediationNetwork.GOOGLE_ADMOB, "USD", 0.0))
        // Filtering by the two probe texts ignores every other line the SDK writes under the same
        // tag.
        return ShadowLog.getLogsForTag(Constants.LOG_TAG)
            .filter { "log-probe" in it.msg || "revenue must be > 0" in it.msg }
            .map { it.type }.toSet()
    }

    @Test fun debugSwitchAndLevelDecideWhatIsWritten() {
        ValneRiaLib.initSdk(RuntimeEnvironment.getApplication(), "dev-key")
        ValneRiaLib.setDebugLog(true)
        assertEquals(setOf(Log.DEBUG, Log.WARN), levelsWritten())
        ValneRiaLib.setDebugLog(false)
        // With debug off at the default level, neither probe line is written.
        assertEquals(emptySet<Int>(), levelsWritten())
        ValneRiaLib.setLogLevel(ASLogger.LogLevel.WARN)
        // At WARN the warning passes and the debug line does not.
        assertEquals(setOf(Log.WARN), levelsWritten())
        // Production mode keeps the ordinary lines out whatever the level.
        ValneRiaLib.setLogLevel(ASLogger.LogLevel.VERBOSE, isProd = true)
        assertEquals(emptySet<Int>(), levelsWritten())
    }
}
