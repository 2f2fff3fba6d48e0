/*
 * Outcome of a host switch: moved, already moved by another caller, or no hosts left.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class HostSwitchResult {
    data class Switched(val from: String, val to: String) : HostSwitchResult()
    data class AlreadySwitched(val host: String) : HostSwitchResult()
    object Exhausted : HostSwitchResult()
}
