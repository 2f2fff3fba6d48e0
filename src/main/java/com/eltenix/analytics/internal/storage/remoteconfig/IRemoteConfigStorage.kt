/*
 * Storage of each user's remote config: the active one, a new one waiting to be activated, and
 * test-experiment values over them.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

/**
 * The tests call writeConfig, then activateNewConfig, and wait for the storage queue; they call
 * awaitIfRead after readConfig and before reading activeConfig.
 */
interface IRemoteConfigStorage {
    var currentConfigIsUsed: Boolean
    val activeConfig: Map<String, ConfigValue>?
    fun initialize(appKey: String, context: Context)
    /**
     * The tests pass null or an empty string to read the default user's config.
     */
    fun readConfig(userId: String?)
    /**
     * isDefault marks the user as the default one; in the tests this gives a folder with the
     * DTD_Default_ prefix.
     */
    fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>,
    )
    fun updateNewConfig(newConfig: Map<String, ConfigValue>)
    fun clearLocalConfigs()
    fun setCountingType(isUserCounting: Boolean)
    fun isUserCanBeChanged(userId: String): Boolean
    fun renameConfig(fromUserId: String, toUserId: String)
    /**
     * In the tests the in-memory active config is emptied and the files are removed before this
     * call returns.
     */
    fun deleteActiveConfigFiles()
    fun deleteTestExperimentFiles()
    fun removeInactiveConfigFolders(usersIds: List<String>)
    fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean
    fun resetIsReady()
    fun activateNewConfig()
    fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean)
    fun awaitIfRead()
}
