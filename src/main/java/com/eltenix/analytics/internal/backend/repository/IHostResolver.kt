/*
 * The host that requests go to, and the switch to the next one when it fails.
 */
package com.eltenix.analytics.internal.backend.repository

internal interface IHostResolver {
    fun currentHost(): String
    fun switchToNextHost(failedHost: String): HostSwitchResult
    fun reset()
    fun markExhaustionIfNeeded(): Boolean
    fun clearExhaustion()
    val hasFallbacks: Boolean
}
