package com.valneria.sdk.core

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndTrackTest {
    @Before fun setUp() = TestBackend.reset()

    @Test fun validKeyStartsAndTrackedEventIsDelivered() {
        ValneRiaLib.initSdk(RuntimeEnvironment.getApplication(), "dev-key")
        val started = RecordingListener()
        ValneRiaLib.start(started)
        eventually { started.succeeded }
        assertTrue(ValneRiaLib.isStarted())

        ValneRiaLib.trackEvent("level_up", mapOf("level" to 7), null)
        eventually { TestBackend.event("level_up") != null }
        assertEquals(7, TestBackend.event("level_up")!!["event_value"].asJsonObject["level"].asInt)
    }
}
