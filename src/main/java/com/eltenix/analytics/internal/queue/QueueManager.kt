/*
 * Background queues: each runs its blocks in order on one thread of its own.
 */
package com.eltenix.analytics.internal.queue

import java.util.concurrent.Executors

internal object QueueManager {
    private val remoteConfigStorage = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "RemoteConfigStorageQueue").apply { isDaemon = true }
    }

    fun remoteConfigStorageQueue(block: () -> Unit) {
        remoteConfigStorage.execute(block)
    }
}
