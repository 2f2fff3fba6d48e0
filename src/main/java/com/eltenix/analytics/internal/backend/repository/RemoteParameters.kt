/*
 * The remote-config parameters the back end sent.
 */
package com.eltenix.analytics.internal.backend.repository

class RemoteParameters(
    var parameters: List<Parameter> = listOf()
)
