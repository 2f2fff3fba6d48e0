/*
 * Outcome of a remote-config request: a RemoteConfig, or RemoteConfigErr.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class RemoteConfigSealedClass

object RemoteConfigErr : RemoteConfigSealedClass()
