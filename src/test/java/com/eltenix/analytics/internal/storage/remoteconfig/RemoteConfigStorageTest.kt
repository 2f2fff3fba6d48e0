/*
 * RemoteConfigStorage's jobs on real files under filesDir, and RemoteConfigStorageEngine keeping
 * nothing.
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Files are real and live under Robolectric's filesDir; for the app key app-1 they sit in
 * eltenix_remotes/app-1.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigStorageTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val root = File(context.filesDir, "eltenix_remotes/app-1")

    /**
     * Every value is a string with the Remote source.
     */
    private fun config(vararg entries: Pair<String, String>) =
        entries.associate { (key, value) -> key to ConfigValue(value, DTDRemoteConfigSource.Remote) }

    /**
     * Each call makes a new storage over the same folder, so reads show what was written to disk,
     * not what is held in memory.
     */
    private fun storage() = RemoteConfigStorage().apply { initialize("app-1", context) }

    /**
     * The queue runs its blocks in order on one thread, so once this block opens the latch every
     * job queued before it has finished; the assertion fails after 5 seconds.
     */
    private fun awaitQueue() {
        val latch = CountDownLatch(1)
        QueueManager.remoteConfigStorageQueue { latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
    }

    /**
     * list gives null if the root folder does not exist, so !! fails the test in that case.
     */
    private fun folders() = root.list()!!.toSet()

    /**
     * awaitIfRead must come between readConfig and reading activeConfig.
     */
    private fun read(userId: String?) = storage().apply { readConfig(userId); awaitIfRead() }.activeConfig

    /**
     * Writes, activates and drains the queue, so the files on disk are final when it returns.
     */
    private fun RemoteConfigStorage.writeActive(
        userId: String,
        config: Map<String, ConfigValue>,
        testConfig: Map<String, ConfigValue> = mapOf(),
        isDefault: Boolean = false,
    ) {
        writeConfig(userId, isDefault, config, testConfig)
        activateNewConfig()
        awaitQueue()
    }

    /**
     * Core is a process-wide instance, so the flag is reset after each test.
     */
    @After
    fun resetCore() {
        Core.instance.abTestInitialData.cacheTestExperiment = false
    }

    @Test
    fun writtenConfigIsActiveAndTestEntriesLieOverItOnlyWhileCached() {
        storage().writeActive("u1", config("level" to "5"), config("level" to "7", "coins" to "9"))
        Core.instance.abTestInitialData.cacheTestExperiment = true
        // With the flag on, the test entries lie over the config: level 7 replaces 5, and coins is
        // added.
        assertEquals(config("level" to "7", "coins" to "9"), read("u1"))
        Core.instance.abTestInitialData.cacheTestExperiment = false
        assertEquals(config("level" to "5"), read("u1"))
        // After activation, the user's folder holds a single ActiveConfig file and no NewConfig.
        assertEquals(setOf("ActiveConfig"), File(root, "DTD_Active_u1").list()!!.toSet())

        // The engine accepts a write and an activation, yet its activeConfig stays empty.
        val engine = RemoteConfigStorageEngine()
        engine.writeConfig("u1", false, config("level" to "5"), mapOf())
        engine.activateNewConfig()
        assertTrue(engine.activeConfig.isEmpty())
    }

    @Test
    fun writingTheDefaultUserAgainKeepsItsFolder() {
        Core.instance.abTestInitialData.cacheTestExperiment = true
        val storage = storage()
        storage.writeActive("d", config("level" to "1"), config("coins" to "9"), isDefault = true)
        // The second write brings no test entries, yet the read below still shows coins 9 from the
        // first write.
        storage.writeActive("d", config("level" to "2"), isDefault = true)
        assertEquals(setOf("DTD_Active_DTD_Default_d"), folders())
        // A null user id reads the default user.
        assertEquals(config("level" to "2", "coins" to "9"), read(null))
    }

    @Test
    fun switchingUsersMovesTheActivePrefix() {
        val storage = storage()
        storage.writeActive("d", config("level" to "0"), isDefault = true)
        storage.writeActive("u1", config("level" to "1"))
        storage.writeActive("u2", config("level" to "2"))
        // The DTD_Active_ prefix moves to the user written last; the default user's folder keeps
        // its DTD_Default_ prefix.
        assertEquals(setOf("DTD_Default_d", "u1", "DTD_Active_u2"), folders())

        // Reading a user moves the active prefix to that user's folder.
        assertEquals(config("level" to "1"), read("u1"))
        assertEquals(setOf("DTD_Default_d", "DTD_Active_u1", "u2"), folders())
        // An empty user id reads the default user, just as null does.
        assertEquals(config("level" to "0"), read(""))
        assertEquals(setOf("DTD_Active_DTD_Default_d", "u1", "u2"), folders())

        storage.renameConfig("u2", "u3")
        storage.renameActiveConfigFolder("d2", true)
        awaitQueue()
        // The inactive folder u2 becomes u3, and the active default folder is renamed to d2 while
        // keeping both of its prefixes.
        assertEquals(setOf("DTD_Active_DTD_Default_d2", "u1", "u3"), folders())
    }

    @Test
    fun countingTypeAndUserChecks() {
        val storage = storage()
        storage.writeActive("u0", config("level" to "0"))
        storage.writeActive("u1", config("level" to "1"))
        // With counting on, u2, which has no stored config, gives true, and u1, which has one,
        // gives false.
        assertTrue(storage.isUserCanBeChanged("u2"))
        assertFalse(storage.isUserCanBeChanged("u1"))
        // Replacing gives true only when both users have stored configs; a missing source or
        // target gives false.
        assertTrue(storage.isUserCanBeReplaced("u0", "u1"))
        assertFalse(storage.isUserCanBeReplaced("u0", "u2"))
        assertFalse(storage.isUserCanBeReplaced("missing", "u1"))

        // The counting change runs on the queue, so the queue is drained before checking;
        // afterwards both checks give false.
        storage.setCountingType(false)
        awaitQueue()
        assertFalse(storage.isUserCanBeChanged("u2"))
        assertFalse(storage.isUserCanBeReplaced("u0", "u1"))
    }

    @Test
    fun cleanupRemovesOnlyWhatItNames() {
        val storage = storage()
        storage.writeActive("d", config("level" to "0"), isDefault = true)
        storage.writeActive("u0", config("level" to "0"))
        storage.writeActive("u1", config("level" to "1"), config("coins" to "9"))
        // Written without activation, so the config waits as NewConfig.
        storage.writeConfig("u1", false, config("level" to "2"), config("coins" to "8"))
        awaitQueue()
        storage.deleteTestExperimentFiles()
        awaitQueue()
        // Deleting the test-experiment files leaves the active and the new config in place.
        assertEquals(setOf("ActiveConfig", "NewConfig"), File(root, "DTD_Active_u1").list()!!.toSet())

        storage.readConfig("u1")
        storage.awaitIfRead()
        assertEquals(config("level" to "1"), storage.activeConfig)
        // The memory and the folder are both emptied before the call returns, with no drain of the
        // queue; NewConfig is removed as well.
        storage.deleteActiveConfigFiles()
        assertEquals(mapOf<String, ConfigValue>(), storage.activeConfig)
        assertTrue(File(root, "DTD_Active_u1").list()!!.isEmpty())

        // Folders of the listed users that are not active are removed; the active u1 folder stays
        // even though it is now empty.
        storage.removeInactiveConfigFolders(listOf("d", "u0", "u1"))
        awaitQueue()
        assertEquals(setOf("DTD_Active_u1"), folders())
    }
}
