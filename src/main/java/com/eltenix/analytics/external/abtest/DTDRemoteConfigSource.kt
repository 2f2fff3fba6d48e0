/*
 * Where a remote-config value comes from, stored on disk as its Int value.
 */
package com.eltenix.analytics.external.abtest

enum class DTDRemoteConfigSource(val value: Int) {
    Defaults(1),
    Remote(2),
}
