/*
 * RemoteConfigSealedClass case that holds remote config state. It carries versions, optional user
 * properties, A/B experiments, summary data, and remote and default parameters.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

class RemoteConfig: RemoteConfigSealedClass() {
    var experimentsVersion: Long = 0
    var remoteVersion: Long = 0
    var userProperties: UserProperties? = null
    var abExperiments: List<AbTestsExperiment> = listOf()
    /**
     * Starts with empty UserIdentifications and UserData rather than null.
     */
    var summaryBackendData: SummaryBackendData = SummaryBackendData(UserIdentifications(), UserData())

    var remoteParameters: RemoteParameters = RemoteParameters()
    var defaultParameters: DefaultParameters = DefaultParameters()
}
