/*
 * The library's one core instance, holding the state other modules read, such as whether test
 * experiments are kept.
 */
package com.eltenix.analytics.internal.core

internal class Core private constructor() {
    val abTestInitialData = AbTestInitialData()

    class AbTestInitialData {
        @Volatile
        var cacheTestExperiment: Boolean = false
    }

    companion object {
        val instance: Core by lazy { Core() }
    }
}
