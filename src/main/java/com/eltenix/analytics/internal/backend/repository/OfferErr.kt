/*
 * AbTestOffer case for an offer request that failed.
 */
package com.eltenix.analytics.internal.backend.repository

object OfferErr : AbTestOffer()
