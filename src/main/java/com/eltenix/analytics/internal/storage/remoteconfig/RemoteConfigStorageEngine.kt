/*
 * Implements IRemoteConfigStorage without keeping any config. Most methods have empty bodies. The
 * active config always reads as an empty map, and both user-change checks return false, so callers
 * see a store that holds nothing.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

class RemoteConfigStorageEngine : IRemoteConfigStorage {

    override var currentConfigIsUsed: Boolean = false

    private var onComplete: (() -> Unit)? = null

    /**
     * A new empty map is built on every read, so nothing passed to writeConfig or updateNewConfig
     * ever appears here.
     */
    override val activeConfig: Map<String, ConfigValue>
        get() = mapOf()

    override fun initialize(appKey: String, context: Context) {
        //stub
    }

    override fun readConfig(userId: String?) {
        // Only runs the completion callback if one is set. No stored data is read first.
        onComplete?.invoke()
    }

    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>
    ) {
        //stub
    }

    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
        //stub
    }

    override fun clearLocalConfigs() {
        //stub
    }

    override fun setCountingType(isUserCounting: Boolean) {
        //stub
    }

    /**
     * Always false, and isUserCanBeReplaced is also always false, so any check for switching a
     * user's config gets a refusal.
     */
    override fun isUserCanBeChanged(userId: String): Boolean = false

    override fun renameConfig(fromUserId: String, toUserId: String) {
        //stub
    }

    override fun deleteActiveConfigFiles() {
        //stub
    }

    override fun deleteTestExperimentFiles() {
        //stub
    }

    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        //stub
    }

    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean = false

    override fun resetIsReady() {
        //stub
    }

    override fun activateNewConfig() {
        //stub
    }

    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        //stub
    }

    override fun awaitIfRead() {
        //stub
    }
}
