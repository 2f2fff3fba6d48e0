/*
 * Persists remote config values per app key and per user as JSON files, and keeps in-memory copies
 * of the pending (new) and active config maps. Folder names carry the state: the active prefix
 * marks the folder the current user reads from, and a DeviceCounting marker file changes how
 * readConfig picks that folder. initialize has to run first so that queued tasks find
 * fileDirectory. After that, readConfig chooses or renames the active folder and loads both maps,
 * writeConfig stores a pending config, and activateNewConfig promotes it. The isUser... checks and
 * deleteActiveConfigFiles touch the disk on the caller's thread instead of the queue.
 */
package com.eltenix.analytics.internal.storage.remoteconfig

import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigSource
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue
import com.eltenix.analytics.internal.queue.QueueManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Keeps remote config per user on disk under filesDir/eltenix_remotes/<appKey>. The current
 * user's folder starts with "DTD_Active_", a default user's folder adds "DTD_Default_" after that,
 * and other users' folders use the bare user id. File work runs on
 * QueueManager.remoteConfigStorageQueue.
 */
internal class RemoteConfigStorage : IRemoteConfigStorage {

    /**
     * The per-app folder filesDir/eltenix_remotes/<appKey>. It stays null until the initialize
     * task has run or if creating the folder failed, and tasks that need it then skip their work.
     */
    private var fileDirectory: File? = null
    /**
     * Last non-empty user id passed to isUserCanBeChanged or isUserCanBeReplaced. While it is
     * null, isUserCanBeChanged also checks that a folder exists for the requested user.
     */
    private var prevUserId: String? = null
    /**
     * Map returned by activeConfig. It is loaded from ActiveConfig merged with ActiveTestConfig
     * and replaced by the pending map on activation.
     */
    private var localActiveConfig: Map<String, ConfigValue>? = null
    /**
     * Pending map, loaded from NewConfig merged with NewTestConfig or set by updateNewConfig. It
     * becomes active only through activateNewConfig.
     */
    private var localNewConfig: Map<String, ConfigValue>? = null
    /**
     * Callback run at the end of every readConfig task, whether the read succeeded or failed.
     * awaitIfRead sets it to release its latch.
     */
    private var onComplete: (() -> Unit)? = null
    private var appKey: String? = null
    /**
     * Set only after readConfig loads both maps without an exception, and cleared by resetIsReady.
     * awaitIfRead does not wait while it is true.
     */
    private var isRead: Boolean = false
    /**
     * Taken by clearLocalConfigs while it clears both maps.
     */
    private val lock = Any()

    /**
     * Folder of the current user inside fileDirectory, set by readConfig, writeConfig and
     * renameActiveConfigFolder. Activation and the test-file deletes act on it and do nothing
     * while it is null.
     */
    private var activeUserFolder: File? = null

    override var currentConfigIsUsed: Boolean = false

    override fun updateNewConfig(newConfig: Map<String, ConfigValue>) {
        // Only replaces the pending map in memory. Nothing is written to disk, and activeConfig
        // stays unchanged until activateNewConfig.
        localNewConfig = newConfig
    }

    override fun activateNewConfig() {
        // The in-memory swap happens at once on the caller's thread, so activeConfig shows the new
        // values before the files are renamed.
        localNewConfig?.let {
            localActiveConfig = it
        }
        QueueManager.remoteConfigStorageQueue {
            try {
                activeUserFolder?.let { activeFolder ->
                    val newConfigFile = File(activeFolder, NEW_CONFIG_NAME)
                    val activeConfigFile = File(activeFolder, ACTIVE_CONFIG_NAME)
                    // The old ActiveConfig is deleted first so that an existing target cannot
                    // block renameTo. Without a NewConfig file, the current ActiveConfig stays as
                    // it is.
                    if (newConfigFile.exists()) {
                        if (activeConfigFile.exists()) {
                            activeConfigFile.delete()
                        }
                        newConfigFile.renameTo(activeConfigFile)
                    }

                    val newTestConfigFile = File(activeFolder, NEW_TEST_CONFIG)
                    val activeTestConfigFile = File(activeFolder, ACTIVE_TEST_CONFIG)
                    // Test config files are promoted independently; a missing NewTestConfig keeps
                    // the current ActiveTestConfig.
                    if (newTestConfigFile.exists()) {
                        if (activeTestConfigFile.exists()) {
                            activeTestConfigFile.delete()
                        }
                        newTestConfigFile.renameTo(activeTestConfigFile)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun renameConfig(fromUserId: String, toUserId: String) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.also {
                try {
                    // Names are used exactly as given, with no prefix added, so a prefixed folder
                    // must be passed with its prefix. A missing source is ignored.
                    val renameFile = File(it, fromUserId)
                    if (renameFile.exists()) {
                        renameFile.renameTo(File(it, toUserId))
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun clearLocalConfigs() {
        // Only memory is cleared; the files stay, so a later readConfig loads them again.
        synchronized(lock) {
            localActiveConfig = null
            localNewConfig = null
        }
    }

    /**
     * Writes NewConfig, plus NewTestConfig when testConfig is non-empty, into the user's active
     * folder and creates that folder when needed. ActiveConfig is untouched until
     * activateNewConfig. Example: userId u with isDefault true gives the folder
     * DTD_Active_DTD_Default_u.
     */
    override fun writeConfig(
        userId: String,
        isDefault: Boolean,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue>,
    ) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.also {
                try {
                    val lists = it.listFiles()
                    val userName = if (isDefault) "$DEFAULT_USER_FOLDER_PREFIX$userId" else userId
                    // Only the first entry with the active prefix is considered. If it belongs to
                    // another user name it loses the prefix, for example DTD_Active_v becomes v,
                    // before the new user's folder becomes active.
                    lists?.find { f -> f.name.startsWith(ACTIVE_USER_FOLDER_PREFIX) }?.also { file ->
                        val user = file.name.removePrefix(ACTIVE_USER_FOLDER_PREFIX)
                        if (user != userName) {
                            try {
                                file.renameTo(File(it, user))
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }

                    val folderName = "$ACTIVE_USER_FOLDER_PREFIX$userName"
                    val userFolder = File(it, folderName)
                    if (!userFolder.exists()) {
                        userFolder.mkdirs()
                    }
                    activeUserFolder = userFolder
                    val configFile = File(userFolder, NEW_CONFIG_NAME)
                    val jsonText = toJson(config).toString()
                    configFile.writeText(jsonText)

                    // With an empty testConfig, no NewTestConfig is written here.
                    if (testConfig.isNotEmpty()) {
                        val testConfigFile = File(userFolder, NEW_TEST_CONFIG)
                        val jsonTestConfigText = toJson(testConfig).toString()
                        testConfigFile.writeText(jsonTestConfigText)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun initialize(appKey: String, context: Context) {
        this.appKey = appKey
        // appKey is stored at once, but the folder is created on the queue, so queued tasks that
        // run before this one see a null fileDirectory.
        QueueManager.remoteConfigStorageQueue {
            fileDirectory = createRemoteConfigFolder(context, appKey)
        }
    }

    override val activeConfig: Map<String, ConfigValue>?
        get() = localActiveConfig

    override fun setCountingType(isUserCounting: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            fileDirectory?.also {
                try {
                    // The DeviceCounting file is a marker: its presence means device counting, and
                    // readConfig and both isUser... checks look for it. It is created or deleted
                    // only when needed, so repeated calls leave the same state.
                    val countingFile = File(it, DEVICE_COUNTING)
                    if (isUserCounting) {
                        if (countingFile.exists()) {
                            countingFile.delete()
                        }
                    } else {
                        if (!countingFile.exists()) {
                            countingFile.createNewFile()
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, not the queue. A map is reset to an empty map, not null, only
     * when its file existed, so a missing file leaves that map as it was.
     */
    override fun deleteActiveConfigFiles() {
        activeUserFolder?.also {
            try {
                val newConfig = File(it, NEW_CONFIG_NAME)
                val activeConfig = File(it, ACTIVE_CONFIG_NAME)
                val newTestConfig = File(it, NEW_TEST_CONFIG)
                val activeTestConfig = File(it, ACTIVE_TEST_CONFIG)
                if (newConfig.exists()) {
                    localNewConfig = mutableMapOf()
                    newConfig.delete()
                }
                if (activeConfig.exists()) {
                    localActiveConfig = mutableMapOf()
                    activeConfig.delete()
                }
                if (newTestConfig.exists()) {
                    newTestConfig.delete()
                }
                if (activeTestConfig.exists()) {
                    activeTestConfig.delete()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun deleteTestExperimentFiles() {
        // Queued variant. The private overload below deletes directly and is also called inside
        // readConfig, which already runs on the queue.
        QueueManager.remoteConfigStorageQueue {
            activeUserFolder?.also {
                deleteTestExperimentFiles(it)
            }
        }
    }

    private fun deleteTestExperimentFiles(activeFolder: File) {
        try {
            val newTestConfig = File(activeFolder, NEW_TEST_CONFIG)
            val activeTestConfig = File(activeFolder, ACTIVE_TEST_CONFIG)
            if (newTestConfig.exists()) {
                newTestConfig.delete()
            }
            if (activeTestConfig.exists()) {
                activeTestConfig.delete()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Picks the user's folder, renames folders so the chosen one carries the active prefix, then
     * loads both maps from it. A null userId keeps the current active folder, a non-empty id
     * switches to that user's folder, and an empty id selects the default user's folder.
     */
    override fun readConfig(userId: String?) {
        // Read on the caller's thread before queueing, so its value at call time decides whether
        // the test experiment files are kept.
        val readTestsExperiments = Core.instance.abTestInitialData.cacheTestExperiment
        QueueManager.remoteConfigStorageQueue {
            try {
                val mainFolder = fileDirectory ?: return@remoteConfigStorageQueue
                val files = mainFolder.listFiles() ?: return@remoteConfigStorageQueue
                var userFolder: File? = null
                val mapFolders = mutableMapOf<String, File>()
                var isDeviceCounting = false

                // Active and default folders are keyed by their prefix, other folders by their own name
                files.forEach { file ->
                    val name = file.name
                    // The marker file is not added to mapFolders, so it never becomes a candidate
                    // folder below.
                    if (name.startsWith(DEVICE_COUNTING)) {
                        isDeviceCounting = true
                    } else if (name.startsWith("$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX")) {
                        mapFolders["$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX"] = file
                    } else if (name.startsWith(ACTIVE_USER_FOLDER_PREFIX)) {
                        mapFolders[ACTIVE_USER_FOLDER_PREFIX] = file
                    } else if (name.startsWith(DEFAULT_USER_FOLDER_PREFIX)) {
                        mapFolders[DEFAULT_USER_FOLDER_PREFIX] = file
                    } else {
                        mapFolders[name] = file
                    }
                }

                if (userId == null) {
                    userFolder = mapFolders["$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX"]
                        ?: mapFolders[ACTIVE_USER_FOLDER_PREFIX]
                } else if (userId.isNotEmpty()) {
                    if (isDeviceCounting) {
                        // Under device counting, the first entry in listing order becomes
                        // DTD_Active_<userId>, whatever its earlier name was.
                        userFolder = renameFolderWithPrefix(
                            folder = mapFolders.values.firstOrNull(),
                            prefix = ACTIVE_USER_FOLDER_PREFIX,
                            newFolderName = userId
                        )
                    } else {
                        userFolder = mapFolders["$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX"]
                            ?: mapFolders[ACTIVE_USER_FOLDER_PREFIX]
                        // An active default folder strips to DTD_Default_<id>, which differs from
                        // a plain user id, so a switch always follows in that case.
                        val curUserId = userFolder?.name?.removePrefix(ACTIVE_USER_FOLDER_PREFIX)
                        if (curUserId != userId) {
                            val activeDefaultFolder =
                                mapFolders["$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX"]
                            val activeUserFolder =
                                mapFolders[ACTIVE_USER_FOLDER_PREFIX]
                            val existingUserFolder = mapFolders[userId]

                            // Example: with entries DTD_Active_a and b and userId b, folder b
                            // becomes DTD_Active_b and DTD_Active_a is then renamed to a. When the
                            // user has no folder yet, the active default folder is taken over
                            // instead.
                            userFolder = if (existingUserFolder == null) {
                                renameFolderWithPrefix(
                                    folder = activeDefaultFolder,
                                    prefix = ACTIVE_USER_FOLDER_PREFIX,
                                    newFolderName = userId
                                )
                            } else {
                                renameFolderWithPrefix(
                                    folder = existingUserFolder,
                                    prefix = ACTIVE_USER_FOLDER_PREFIX,
                                    newFolderName = userId
                                )
                            }

                            // Former active folders lose the prefix but keep their files, so a
                            // later switch back finds them through mapFolders[userId].
                            deleteFolderPrefix(activeDefaultFolder, ACTIVE_USER_FOLDER_PREFIX)
                            deleteFolderPrefix(activeUserFolder, ACTIVE_USER_FOLDER_PREFIX)
                        }
                    }
                } else if (userId == "") {
                    // With an empty id, an existing active default folder is used as it is.
                    userFolder =
                        mapFolders["$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX"]
                    if (userFolder == null) {
                        if (isDeviceCounting) {
                            val folderFromActive = mapFolders.values.firstOrNull()
                            val folderUserName = folderFromActive?.name?.removePrefix(ACTIVE_USER_FOLDER_PREFIX)
                            // Under device counting, the first entry is renamed to
                            // DTD_Active_DTD_Default_ followed by its name without the active
                            // prefix.
                            userFolder = File(
                                mainFolder, "$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX$folderUserName"
                            )
                            folderFromActive?.renameTo(userFolder)
                        } else {
                            val folderDefault = mapFolders[DEFAULT_USER_FOLDER_PREFIX]
                            // The DTD_Default_x folder becomes DTD_Active_DTD_Default_x, and the
                            // plain active folder then drops back to its bare name.
                            userFolder = renameFolderWithPrefix(
                                folder = folderDefault,
                                prefix = ACTIVE_USER_FOLDER_PREFIX,
                                newFolderName = folderDefault?.name ?: ""
                            )

                            val folderActive = mapFolders[ACTIVE_USER_FOLDER_PREFIX]
                            deleteFolderPrefix(folderActive, ACTIVE_USER_FOLDER_PREFIX)
                        }
                    }
                }

                // When cacheTestExperiment is false, the test files are deleted before loading, so
                // neither map includes test values.
                if (userFolder != null && !readTestsExperiments) {
                    deleteTestExperimentFiles(userFolder)
                }
                val newConfigFile = File(userFolder, NEW_CONFIG_NAME)
                val newTestConfigFile = File(userFolder, NEW_TEST_CONFIG)
                val activeConfigFile = File(userFolder, ACTIVE_CONFIG_NAME)
                val activeTestConfigFile = File(userFolder, ACTIVE_TEST_CONFIG)
                // Test values are merged over the main ones, so a key found in both files takes
                // its test value. A missing NewConfig leaves the pending map null even when
                // NewTestConfig exists.
                localNewConfig = if (newConfigFile.exists()) {
                    val map = fromJson(JSONObject(newConfigFile.readText())).toMutableMap()
                    if (newTestConfigFile.exists())
                        map.putAll(fromJson(JSONObject(newTestConfigFile.readText())))
                    map
                } else null
                localActiveConfig = if (activeConfigFile.exists()) {
                    val map = fromJson(JSONObject(activeConfigFile.readText())).toMutableMap()
                    if (activeTestConfigFile.exists())
                        map.putAll(fromJson(JSONObject(activeTestConfigFile.readText())))
                    map
                } else null
                activeUserFolder = userFolder

                // Reached only when every step above succeeded. A failure leaves isRead false, but
                // onComplete still runs below.
                isRead = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // Invoked outside the try, so a waiting awaitIfRead is released after a failed read
            // too.
            onComplete?.invoke()
        }
    }

    /**
     * Runs on the caller's thread. It returns false under device counting, without a folder, or
     * when userId equals the first active entry's name minus the active prefix. Example: with only
     * DTD_Active_a, userId a gives false and b gives true. With an active default folder and no
     * remembered user, b also needs an entry whose name without prefixes is b.
     */
    override fun isUserCanBeChanged(userId: String): Boolean {
        val mainFolder = fileDirectory ?: return false
        val deviceCountingFile = File(mainFolder, DEVICE_COUNTING)
        if (deviceCountingFile.exists()) {
            return false
        }
        val folders = mainFolder.listFiles() ?: return false
        val isActiveDefaultFolderExists = folders.any { it.name.contains("$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX") }
        val activeFolder = folders.firstOrNull { it.name.contains(ACTIVE_USER_FOLDER_PREFIX) }?.name?.removePrefix(ACTIVE_USER_FOLDER_PREFIX)

        var isActiveFolderNotInCurrent = false
        // This extra check runs only while no user id is remembered in prevUserId.
        if (isActiveDefaultFolderExists && prevUserId == null) {
            isActiveFolderNotInCurrent = folders.firstOrNull { fileUserName(it.name) == userId } == null
        }

        // Updated even when the result is false; an empty id clears it.
        prevUserId = if (!userId.isNullOrEmpty()) userId else null
        return !isActiveFolderNotInCurrent && userId != activeFolder
    }

    /**
     * Runs on the caller's thread. It returns true only when toUserId already owns the active
     * folder and an entry for fromUserId exists. Example: with entries a and DTD_Active_b,
     * replacing a by b gives true and replacing a by c gives false.
     */
    override fun isUserCanBeReplaced(fromUserId: String, toUserId: String): Boolean {
        val mainFolder = fileDirectory ?: return false
        val deviceCountingFile = File(mainFolder, DEVICE_COUNTING)
        if (deviceCountingFile.exists() || fromUserId == toUserId) {
            return false
        }
        val folders = mainFolder.listFiles() ?: return false
        val isFromUserFolderExists = folders.find { fileUserName(it.name) == fromUserId } != null
        if (!isFromUserFolderExists) {
            return false
        }
        val activeFolder = folders.find { it.name.contains(ACTIVE_USER_FOLDER_PREFIX) }?.name?.removePrefix(
            ACTIVE_USER_FOLDER_PREFIX
        ) ?: return false

        // Set only after every early return has been passed.
        prevUserId = if (!toUserId.isNullOrEmpty()) toUserId else null
        return activeFolder == toUserId
    }

    /**
     * Renames the first active-prefixed entry to the active prefix (plus the default prefix for a
     * default user) followed by userId, and points activeUserFolder at the new path. A null userId
     * or no active entry changes nothing.
     */
    override fun renameActiveConfigFolder(userId: String?, isDefaultUser: Boolean) {
        QueueManager.remoteConfigStorageQueue {
            if (userId != null) {
                fileDirectory?.also {
                    try {
                        val files = it.listFiles()
                        val folderToRename = files?.find { f -> f.name.startsWith(ACTIVE_USER_FOLDER_PREFIX) }
                        if (folderToRename != null) {
                            val newFolderName =
                                if (isDefaultUser) "$ACTIVE_USER_FOLDER_PREFIX$DEFAULT_USER_FOLDER_PREFIX$userId"
                                else "$ACTIVE_USER_FOLDER_PREFIX$userId"
                            val newFolder = File(it, newFolderName)
                            folderToRename.renameTo(newFolder)
                            activeUserFolder = newFolder
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun resetIsReady() {
        isRead = false
    }

    /**
     * Blocks for at most 5 seconds while a queued readConfig runs. After a timeout it returns
     * without a signal, so the maps may still be null.
     */
    override fun awaitIfRead() {
        if (!isRead) {
            val latch = CountDownLatch(1)
            // setOnCompleteCallback also queues an isRead check, which releases the latch when the
            // read finished before the callback was stored.
            setOnCompleteCallback {
                latch.countDown()
            }
            latch.await(5, TimeUnit.SECONDS)
        }
    }

    /**
     * Deletes, with their contents, the entries whose name without the DTD_Default_ prefix matches
     * one of the ids. Active-prefixed folders do not match a plain id. Example: ids [x] removes x
     * and DTD_Default_x but not DTD_Active_x.
     */
    override fun removeInactiveConfigFolders(usersIds: List<String>) {
        QueueManager.remoteConfigStorageQueue {
            try {
                val files = fileDirectory?.listFiles()
                files?.also { folder ->
                    folder.forEach { file ->
                        var folderName = file.name

                        if (folderName.startsWith(DEFAULT_USER_FOLDER_PREFIX)) {
                            folderName = folderName.removePrefix(DEFAULT_USER_FOLDER_PREFIX)
                        }

                        usersIds.forEach { userId ->
                            if (folderName == userId) {
                                file.deleteRecursively()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Renames the folder to its name without the prefix inside fileDirectory and returns the new
     * path whatever renameTo reported. A null folder gives null.
     */
    private fun deleteFolderPrefix(folder: File?, prefix: String): File? {
        folder?.also {
            val folderRenamed = it.name.removePrefix(prefix)
            val newFolder = File(fileDirectory, folderRenamed)
            it.renameTo(newFolder)
            return newFolder
        }
        return null
    }

    /**
     * Moves the folder to fileDirectory/<prefix><newFolderName> and returns that path without
     * checking the result of renameTo; a null folder gives null.
     */
    private fun renameFolderWithPrefix(folder: File?, prefix: String, newFolderName: String): File? {
        folder?.also {
            val newFolder = File(fileDirectory, "$prefix$newFolderName")
            it.renameTo(newFolder)
            return newFolder
        }
        return null
    }

    /**
     * Creates filesDir/eltenix_remotes/<folderName> with any missing parents and returns it. Any
     * exception yields null, which stops the tasks that need fileDirectory.
     */
    private fun createRemoteConfigFolder(context: Context, folderName: String): File? {
        return try {
            val remoteConfigsFolder = File(context.filesDir, ELTENIX_REMOTES)
            if (!remoteConfigsFolder.exists()) {
                remoteConfigsFolder.mkdirs()
            }
            val clientRemoteConfigFolder = File(remoteConfigsFolder, folderName)
            if (!clientRemoteConfigFolder.exists()) {
                clientRemoteConfigFolder.mkdirs()
            }
            clientRemoteConfigFolder
        } catch (error: Throwable) {
            error.printStackTrace()
            null
        }
    }

    /**
     * Reads the stored layout {key: {value: sourceCode}}. Only the first nested key is used, and
     * an entry whose code matches no DTDRemoteConfigSource value is dropped. Example: {"k": {"on":
     * 2}} yields ConfigValue("on", ...) with the source whose value is 2, if there is one.
     */
    private fun fromJson(json: JSONObject): Map<String, ConfigValue> {
        val result = mutableMapOf<String, ConfigValue>()
        for (key in json.keys()) {
            val nestedObject = JSONObject(json.getJSONObject(key).toString())
            var nestedKey = ""
            var nestedValue = 0
            // An empty nested object leaves the value empty and the code 0, so such an entry is
            // kept only if some source has value 0.
            if (nestedObject.keys().hasNext()) {
                nestedKey = nestedObject.keys().next()
                nestedValue = nestedObject.getInt(nestedKey)
            }
            val source = DTDRemoteConfigSource.values().find { it.value == nestedValue }
            source?.also {
                result[key] = ConfigValue(value = nestedKey, source = it)
            }
        }
        return result
    }

    /**
     * Builds the layout that fromJson reads: each key maps to a one-entry object from the value's
     * string form to its source code. The loop overwrites every entry of the initial
     * JSONObject(config).
     */
    private fun toJson(config: Map<String, ConfigValue>): JSONObject {
        val json = JSONObject(config)

        config.forEach {
            val value = JSONObject()
            value.put(it.value.value.toString(), it.value.source.value)
            json.put(it.key, value)
        }
        return json
    }

    /**
     * Stores the callback and queues an isRead check, so a read that finished before the callback
     * was stored still triggers it.
     */
    private fun setOnCompleteCallback(callback: (() -> Unit)?) {
        onComplete = callback
        QueueManager.remoteConfigStorageQueue {
            if (isRead) {
                onComplete?.invoke()
            }
        }
    }

    /**
     * Strips the active prefix, then the default prefix: DTD_Active_DTD_Default_u and
     * DTD_Default_u both give u, and u stays u.
     */
    private fun fileUserName(name: String): String {
        var fileName = name
        if (fileName.startsWith(ACTIVE_USER_FOLDER_PREFIX)) fileName = fileName.removePrefix(ACTIVE_USER_FOLDER_PREFIX)
        if (fileName.startsWith(DEFAULT_USER_FOLDER_PREFIX)) fileName = fileName.removePrefix(DEFAULT_USER_FOLDER_PREFIX)
        return fileName
    }

    companion object {
        /**
         * Name of the marker file whose presence switches folder selection to device counting.
         */
        const val DEVICE_COUNTING = "DeviceCounting"
        const val ACTIVE_CONFIG_NAME = "ActiveConfig"
        const val NEW_CONFIG_NAME = "NewConfig"
        const val ACTIVE_TEST_CONFIG = "ActiveTestConfig"
        const val NEW_TEST_CONFIG = "NewTestConfig"
        const val ELTENIX_REMOTES = "eltenix_remotes"
        const val ACTIVE_USER_FOLDER_PREFIX = "DTD_Active_"
        const val DEFAULT_USER_FOLDER_PREFIX = "DTD_Default_"
    }
}
