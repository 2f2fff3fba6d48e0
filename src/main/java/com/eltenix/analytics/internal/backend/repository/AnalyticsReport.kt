/*
 * Two-state outcome of an analytics report: the singletons Success or Error.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class AnalyticsReport {
    object Success : AnalyticsReport()

    object Error : AnalyticsReport()
}
