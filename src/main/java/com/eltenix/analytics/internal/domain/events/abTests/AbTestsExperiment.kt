/*
 * One A/B experiment, with the columns the abTestExperiments table keeps; parameters and
 * conditions are JSON text.
 */
package com.eltenix.analytics.internal.domain.events.abTests

data class AbTestsExperiment(
    val experimentId: Long,
    val creationDate: Long,
    val updateDate: Long,
    val completionDate: Long,
    val isTesting: Boolean,
    val parameters: String,
    val conditions: String,
)
