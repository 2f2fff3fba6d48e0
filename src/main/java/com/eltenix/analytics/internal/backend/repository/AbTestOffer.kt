/*
 * Empty sealed base type; InvolvedExperiments is its shown subclass.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class AbTestOffer {

}
