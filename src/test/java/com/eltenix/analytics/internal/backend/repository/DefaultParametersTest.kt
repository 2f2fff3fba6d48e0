/*
 * DefaultParameters to JSON text and back.
 */
package com.eltenix.analytics.internal.backend.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultParametersTest {

    @Test
    fun toStringThenFromJsonGivesTheSameMap() {
        // Int, String and Boolean values must come back equal after the round trip; for example, 3
        // stays the Int 3.
        val defaults = mapOf<String, Any>("level" to 3, "name" to "easy", "enabled" to true)
        assertEquals(defaults, DefaultParameters.fromJson(DefaultParameters(defaults).toString()).defaults)
    }

    @Test
    fun malformedTextGivesAnEmptyMap() {
        // Malformed text gives empty defaults instead of throwing.
        assertTrue(DefaultParameters.fromJson("{not json").defaults.isEmpty())
    }
}
