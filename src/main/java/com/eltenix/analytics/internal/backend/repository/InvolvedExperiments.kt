/*
 * AbTestOffer case holding a list of InvolvedExperiment entries, empty by default.
 */
package com.eltenix.analytics.internal.backend.repository

class InvolvedExperiments: AbTestOffer() {
    var involvedExperiments: List<InvolvedExperiment> = listOf()
}
