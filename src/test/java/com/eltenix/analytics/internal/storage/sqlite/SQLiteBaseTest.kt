/*
 * The database on a fresh install and on an upgrade from an older version.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteBaseTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Reads every table name from sqlite_master until moveToNext returns false. The set can also
     * hold SQLite's own tables, such as sqlite_sequence, which AUTOINCREMENT creates, so callers
     * check with containsAll or contains rather than equality.
     */
    private fun tables(db: SQLiteDatabase): Set<String> =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

    /**
     * The column names come from the statement, not from rows, so this works on an empty table.
     * The name is pasted into the SQL, so pass only fixed table names.
     */
    private fun columns(db: SQLiteDatabase, table: String): List<String> =
        db.rawQuery("SELECT * FROM $table", null).use { it.columnNames.toList() }

    @Test
    fun freshInstallCreatesEveryTable() {
        val db = SQLiteBase(context, SQLiteContracts).writableDatabase
        assertTrue(db.path.endsWith(SQLiteBase.DATABASE_NAME))
        assertEquals(9, db.version)
        val expected = setOf(
            "projects", "users", "events", "reports", "levelResource", "currencyAccrualResources",
            "deviceIdentifiers", "elteNixUuid", "paymentMarks", "tutorialMarkEntry", "peopleCards",
            "messagingCategory", "sdkTools", "subscriptions", "abTestProject", "abTestExperiments",
            "abTestExperimentsState", "autoPurchasesMarks", "remoteConfigParameters"
        )
        // containsAll lets extra tables pass, so this fails only if one of these names is missing.
        assertTrue(tables(db).containsAll(expected))
        // These columns are not in the version-2 schema built below, so a fresh install must
        // create them directly.
        assertTrue(columns(db, "deviceIdentifiers").containsAll(listOf("eltenixIdTimestamp", "isValid")))
        assertTrue(columns(db, "remoteConfigParameters").contains("isInvalidated"))
        db.close()
    }

    @Test
    fun upgradeFromVersion2KeepsRowsAndAddsColumns() {
        // Creates the parent directory first, because SQLite does not create missing directories
        // when it opens a file.
        val file = context.getDatabasePath(SQLiteBase.DATABASE_NAME).apply { parentFile?.mkdirs() }
        // Builds a version-2 database by hand with one row in each of three tables, so opening it
        // through SQLiteBase must run every upgrade step from 2 to 9.
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, applicationKey TEXT NOT NULL UNIQUE)")
            execSQL("CREATE TABLE users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, projectId INTEGER NOT NULL, " +
                    "level INTEGER DEFAULT 1 NOT NULL, sessionId INTEGER, userId TEXT, previousUserId TEXT, " +
                    "lastForegroundTime INTEGER, lastBackgroundTime INTEGER, isDefaultUser INTEGER, " +
                    "isResourceAggregationEnable INTEGER)")
            execSQL("CREATE INDEX users_userId ON users (userId)")
            execSQL("CREATE TABLE deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, projectId INTEGER NOT NULL, " +
                    "deviceIdentifier TEXT, previousDeviceIdentifier TEXT, eltenixId INTEGER, crossPlatformEltenixId INTEGER, uuid TEXT)")
            execSQL("INSERT INTO projects (applicationKey) VALUES (?)", arrayOf("app-key"))
            execSQL("INSERT INTO users (projectId, userId) VALUES (1, ?)", arrayOf("user-1"))
            execSQL("INSERT INTO deviceIdentifiers (projectId, deviceIdentifier, eltenixId) VALUES (1, ?, 42)", arrayOf("device-1"))
            // This sets SQLite's user_version, which is the value db.version reads back and which
            // tells SQLiteBase that the schema is at version 2.
            version = 2
            close()
        }

        val db = SQLiteBase(context, SQLiteContracts).writableDatabase
        assertEquals(9, db.version)
        // isValid is not in the version-2 table, so the upgrade must add it and give the existing
        // row the value 1, while keeping the row's other values.
        db.rawQuery("SELECT deviceIdentifier, eltenixId, isValid FROM deviceIdentifiers", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("device-1", it.getString(0))
            assertEquals(42L, it.getLong(1))
            assertEquals(1, it.getInt(2))
        }
        assertTrue(columns(db, "deviceIdentifiers").contains("eltenixIdTimestamp"))
        db.rawQuery("SELECT userId FROM users", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("user-1", it.getString(0))
        }
        // The users table has no UNIQUE constraint, so no index is created for it automatically; a
        // count of 0 means users_userId was dropped and no other index was added.
        db.rawQuery("PRAGMA INDEX_LIST('users')", null).use { assertEquals(0, it.count) }
        // This table is missing from the version-2 schema, so the upgrade itself must create it.
        assertTrue(tables(db).contains("remoteConfigParameters"))
        db.close()
    }
}
