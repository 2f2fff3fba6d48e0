/*
 * Keeps an ordered host list, primary first and then fallbacks, and moves to the next host on
 * failure. Every read or change of the index and the flag runs on one single-thread executor.
 * Reads and switches block for the result, while reset and clearExhaustion are queued without
 * waiting.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Executors

/**
 * Manages switching between the primary host and its fallback hosts.
 *
 * Thread-safe: all access to [activeIndex] and [exhaustionLogged] is serialized
 * through a single-thread [queue].
 */
internal class HostResolver(
    private val primaryHost: String,
    private val fallbackHosts: List<String>,
) : IHostResolver {

    /**
     * Rebuilt on each access, and index 0 is always primaryHost.
     */
    private val allHosts: List<String> get() = listOf(primaryHost) + fallbackHosts

    private var activeIndex: Int = 0
    private var exhaustionLogged: Boolean = false

    private val queue = Executors.newSingleThreadExecutor()

    override fun currentHost(): String = queue.submit<String> {
        allHosts[activeIndex]
    }.get()

    /**
     * The check against failedHost means that several failures of the same host advance only once.
     * Later callers get AlreadySwitched with the current host.
     */
    override fun switchToNextHost(failedHost: String): HostSwitchResult = queue.submit<HostSwitchResult> {
        val current = allHosts[activeIndex]
        if (current != failedHost) {
            HostSwitchResult.AlreadySwitched(current)
        } else {
            val nextIndex = activeIndex + 1
            // Example: with one fallback the size is 2, so failing index 1 gives Exhausted and the
            // index stays at 1.
            if (nextIndex >= allHosts.size) {
                HostSwitchResult.Exhausted
            } else {
                try {
                    activeIndex = nextIndex
                    HostSwitchResult.Switched(from = failedHost, to = allHosts[activeIndex])
                } catch (e: Exception) {
                    Logger.error("[Backend Module]", e)
                    HostSwitchResult.Exhausted
                }
            }
        }
    }.get()

    override fun reset() {
        queue.execute {
            activeIndex = 0
            exhaustionLogged = false
        }
    }

    /**
     * Returns true only on the first call after construction, reset or clearExhaustion.
     */
    override fun markExhaustionIfNeeded(): Boolean = queue.submit<Boolean> {
        if (exhaustionLogged) {
            false
        } else {
            exhaustionLogged = true
            true
        }
    }.get()

    override fun clearExhaustion() {
        queue.execute {
            exhaustionLogged = false
        }
    }

    override val hasFallbacks: Boolean get() = fallbackHosts.isNotEmpty()
}
