/*
 * HostResolver's walk through its hosts and its exhaustion flag.
 */
package com.eltenix.analytics.internal.backend.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HostResolverTest {

    /**
     * One primary and two fallbacks. JUnit makes a new instance for each test, so each test starts
     * from the primary with no exhaustion marked.
     */
    private val resolver = HostResolver("http://primary", listOf("http://fallback1", "http://fallback2"))

    @Test
    fun switchesToEachFallbackInTurnThenIsExhausted() {
        assertEquals("http://primary", resolver.currentHost())
        // Switched carries the host that failed and the host that replaces it.
        assertEquals(HostSwitchResult.Switched("http://primary", "http://fallback1"), resolver.switchToNextHost("http://primary"))
        // A failure reported for a host that is no longer current does not move the resolver; it
        // gives AlreadySwitched with the current host, so repeated failures of one host advance
        // only once.
        assertEquals(HostSwitchResult.AlreadySwitched("http://fallback1"), resolver.switchToNextHost("http://primary"))
        assertEquals(HostSwitchResult.Switched("http://fallback1", "http://fallback2"), resolver.switchToNextHost("http://fallback1"))
        // A failure on the last fallback gives Exhausted, and the resolver stays on that fallback.
        assertEquals(HostSwitchResult.Exhausted, resolver.switchToNextHost("http://fallback2"))
        assertEquals("http://fallback2", resolver.currentHost())
        // reset returns to the primary after exhaustion.
        resolver.reset()
        assertEquals("http://primary", resolver.currentHost())
    }

    @Test
    fun exhaustionIsMarkedOnceUntilCleared() {
        // The first call marks exhaustion and gives true; later calls give false until
        // clearExhaustion.
        assertTrue(resolver.markExhaustionIfNeeded())
        assertFalse(resolver.markExhaustionIfNeeded())
        resolver.clearExhaustion()
        assertTrue(resolver.markExhaustionIfNeeded())
    }
}
