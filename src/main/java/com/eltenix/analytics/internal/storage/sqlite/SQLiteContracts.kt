/*
 * Defines the SQLite schema for the analytics store as CREATE TABLE strings, plus one upgrade step
 * per schema version. createTables returns the base statements for a caller to run. updateV4,
 * updateV7 and updateV8 return more CREATE TABLE IF NOT EXISTS statements. updateV3, updateV6 and
 * updateV9 read a table's current column names and return an ALTER TABLE statement only when the
 * column is missing, so calling them again yields an empty list. updateV5 runs its SQL directly on
 * the database it is given. updateV9 reads remoteConfigParameters, which only updateV8 creates, so
 * updateV8 must have run before it.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

internal object SQLiteContracts : BaseColumns {

    /**
     * Takes the table name so that updateV5 can build usersTemp with exactly the same column order
     * as users. The foreign-key constraint name stays the same whatever name is passed.
     */
    private fun createUserTable(tableName: String): String {
        return "CREATE TABLE IF NOT EXISTS $tableName (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "\nprojectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id)," +
                "\nlevel INTEGER DEFAULT 1 NOT NULL," +
                "\nsessionId INTEGER," +
                "\nuserId TEXT," +
                "\npreviousUserId TEXT," +
                "\nlastForegroundTime INTEGER," +
                "\nlastBackgroundTime INTEGER," +
                "\nisDefaultUser INTEGER," +
                "\nisResourceAggregationEnable INTEGER " +
                "\n);"
    }

    /**
     * Most other tables point at projects._id. Because applicationKey is UNIQUE, inserting a
     * second row with an existing key fails the constraint. A row inserted without configuration
     * gets '{}', and one inserted without isMigrated gets 0.
     */
    private val createTableProjects = "CREATE TABLE IF NOT EXISTS projects (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\napplicationKey TEXT NOT NULL UNIQUE," +
            "\nactiveUserId INTEGER," +
            "\ntrackingAvailable INTEGER," +
            "\napplicationBundle TEXT," +
            "\napplicationVersion TEXT," +
            "\napplicationBuildVersion TEXT," +
            "\nconfiguration TEXT DEFAULT '{}' NOT NULL," +
            "\nisReferralSent TEXT," +
            "\nsavedTime INTEGER," +
            "\ncategoriesVersion INTEGER," +
            "\nisMigrated INTEGER DEFAULT 0 NOT NULL" +
            "\n);"

    private val createTableDeviceIdentifiers = "CREATE TABLE IF NOT EXISTS deviceIdentifiers (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nprojectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id)," +
            "\ndeviceIdentifier TEXT," +
            "\npreviousDeviceIdentifier TEXT," +
            "\neltenixId INTEGER," +
            "\ncrossPlatformEltenixId INTEGER," +
            "\nuuid TEXT" +
            "\n);"

    /**
     * userId may be NULL, so SQLite accepts an event row that is not linked to any user.
     */
    private val createTableEvents = "CREATE TABLE IF NOT EXISTS events (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nuserId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id)," +
            "\ncode TEXT," +
            "\neventJson TEXT" +
            "\n);"

    private val createTableReports = "CREATE TABLE IF NOT EXISTS reports (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nuserId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id)," +
            "\npackagesJson TEXT," +
            "\nuuid TEXT DEFAULT '{}' NOT NULL" +
            "\n);"

    private val createTableLevelResources = "CREATE TABLE IF NOT EXISTS levelResource (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nuserId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id)," +
            "\ntype INTEGER NOT NULL," +
            "\nname TEXT," +
            "\namount INTEGER NOT NULL" +
            "\n);"

    private val createTableCurrencyAccrualResources = "CREATE TABLE IF NOT EXISTS currencyAccrualResources (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nuserId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id)," +
            "\ntype INTEGER NOT NULL," +
            "\nname TEXT," +
            "\namount INTEGER NOT NULL," +
            "\nsource TEXT," +
            "\ntimestamp INTEGER NOT NULL" +
            "\n);"

    private val createElteNixUuidEntry = "CREATE TABLE IF NOT EXISTS elteNixUuid (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nuuid TEXT" +
            "\n);"

    private val createTablePaymentMarks = "CREATE TABLE IF NOT EXISTS paymentMarks (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nprojectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id)," +
            "\norderId TEXT" +
            "\n);"

    private val createTableTutorialMarks = "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nuserId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id)," +
            "\nstep INTEGER" +
            "\n);"

    /**
     * The REFERENCES clause spans two string parts that join with a double space before
     * users(_id), which SQLite accepts. json defaults to '[]', and the updated and cleared flags
     * default to 0.
     */
    private val createPeopleCardEntry = "CREATE TABLE IF NOT EXISTS peopleCards (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nuserId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES " +
            " users(_id)," +
            "\njson TEXT DEFAULT '[]'," +
            "\nupdated INTEGER DEFAULT 0 NOT NULL," +
            "\ncleared INTEGER DEFAULT 0 NOT NULL," +
            "\nchangedKeys TEXT" +
            "\n);"

    private val createTableMessagingCategory = "CREATE TABLE IF NOT EXISTS messagingCategory (" +
            "\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nidentifier TEXT," +
            "\nbuttons TEXT);"

    private val createTableAbTestsProject = "CREATE TABLE IF NOT EXISTS abTestProject (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nprojectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id)," +
            "\nversion INTEGER NOT NULL," +
            "\nuserProperties TEXT" +
            "\n);"

    private val createTableAbTestExperiments = "CREATE TABLE IF NOT EXISTS abTestExperiments (" +
            "\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nprojectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id)," +
            "\nexperimentId INTEGER," +
            "\ncreationDate INTEGER, " +
            "\nupdateDate INTEGER, " +
            "\ncompletionDate INTEGER, " +
            "\nisTesting INTEGER DEFAULT 0 NOT NULL, " +
            "\nparameters TEXT, " +
            "\nconditions TEXT " +
            "\n);"

    /**
     * Each row links a user to an experiment row through two foreign keys. experimentId points at
     * abTestExperiments._id, not at that table's experimentId column.
     */
    private val createTableAbTestExperimentsState = "CREATE TABLE IF NOT EXISTS abTestExperimentsState (" +
            "\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nuserId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ," +
            "\nexperimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ," +
            "\nrunAbility TEXT, " +
            "\ninvolvement TEXT " +
            "\n);"

    private val createSubscriptionTable = "CREATE TABLE IF NOT EXISTS subscriptions (" +
            "\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nprojectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id)," +
            "\nalreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL " +
            "\n);"

    private val createTableAutoPurchasesMarks = "CREATE TABLE IF NOT EXISTS autoPurchasesMarks (" +
            "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "\nprojectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id)," +
            "\norderId TEXT" +
            "\n);"

    private val createTableRemoteConfigParameters = "CREATE TABLE IF NOT EXISTS remoteConfigParameters (" +
            "\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nprojectId INTEGER NOT NULL CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects (_id)," +
            "\nuserId INTEGER CONSTRAINT RemoteConfigParameters_users_id_fk REFERENCES users(_id) ," +
            "\nremoteVersion INTEGER DEFAULT 0 NOT NULL," +
            "\ndefaults TEXT, " +
            "\nparameters TEXT " +
            "\n);"

    private val createSdkToolsTable = "CREATE TABLE IF NOT EXISTS sdkTools (" +
            "\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            "\nmetadata TEXT DEFAULT '[]');"

    /**
     * Puts projects first, then users, ahead of the tables that reference them. The A/B test
     * tables, autoPurchasesMarks and remoteConfigParameters are not in this list. They come only
     * from updateV4, updateV7 and updateV8, and the columns eltenixIdTimestamp, isValid and
     * isInvalidated come only from the V3, V6 and V9 steps.
     */
    internal fun createTables(): List<String> {
        return listOf(
            createTableProjects,
            createUserTable("users"),
            createTableEvents,
            createTableReports,
            createTableLevelResources,
            createTableCurrencyAccrualResources,
            createTableDeviceIdentifiers,
            createElteNixUuidEntry,
            createTablePaymentMarks,
            createTableTutorialMarks,
            createPeopleCardEntry,
            createTableMessagingCategory,
            createSdkToolsTable,
            createSubscriptionTable
        )
    }

    // Adds the eltenixIdTimestamp column only when it is not there yet
    internal fun updateV3(db: SQLiteDatabase): List<String> {
        // The SELECT * cursor is used only to read column names, which are available without
        // moving to a row. It is closed before the check. For example, a table with columns _id
        // through uuid lacks eltenixIdTimestamp, so the one-element ALTER list is returned. Once
        // that column exists, the result is an empty list.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val names = cursor.columnNames
        cursor.close()
        if (!names.toList().contains("eltenixIdTimestamp")) {
            return listOf(updateIdentifiersTable)
        }
        return listOf()
    }

    internal fun updateV4(): List<String> {
        return listOf(
            createTableAbTestsProject,
            createTableAbTestExperiments,
            createTableAbTestExperimentsState
        )
    }

    // Rebuilds the users table without its indexes if any index exists on it
    internal fun updateV5(db: SQLiteDatabase) {
        var indexName = ""
        val sql = "PRAGMA INDEX_LIST('users')"
        val cursor = db.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            do {
                indexName = cursor.getString(cursor.getColumnIndex("name"))
            } while (cursor.moveToNext())
        }
        cursor.close()

        if (indexName.isNotEmpty()) {
            // The order matters. First the copy table is created from the same column layout,
            // without indexes. Then the rows are copied by position with SELECT *, which only
            // works while both tables share the createUserTable column order. Next the old table
            // is dropped, which also removes its indexes. Finally the copy takes the name users.
            db.execSQL(createUserTable("usersTemp"))
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * Uses the same column check as updateV3. Because isValid is added with DEFAULT 1, existing
     * deviceIdentifiers rows read 1 after the ALTER.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val names = cursor.columnNames
        cursor.close()
        if (!names.toList().contains("isValid")) {
            return listOf(updateIdentifiersTableAddIsValidField)
        }
        return listOf()
    }

    internal fun updateV7(): List<String> {
        return listOf(createTableAutoPurchasesMarks)
    }

    internal fun updateV8(): List<String> {
        return listOf(createTableRemoteConfigParameters)
    }

    /**
     * If remoteConfigParameters does not exist yet, rawQuery throws SQLiteException for the
     * missing table, so updateV8 must run first. The new isInvalidated column defaults to 0 on
     * existing rows.
     */
    internal fun updateV9(db: SQLiteDatabase): List<String> {
        val cursor = db.rawQuery("SELECT * FROM remoteConfigParameters", null)
        val names = cursor.columnNames
        cursor.close()
        if (!names.toList().contains("isInvalidated")) {
            return listOf(addIsInvalidatedFieldToRemoteConfigParameters)
        }
        return listOf()
    }

    /**
     * The column has no default, so rows that existed before the ALTER hold NULL in
     * eltenixIdTimestamp.
     */
    private val updateIdentifiersTable = "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"

    private val updateIdentifiersTableAddIsValidField = "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"

    private val addIsInvalidatedFieldToRemoteConfigParameters = "ALTER TABLE remoteConfigParameters ADD COLUMN isInvalidated INTEGER DEFAULT 0"
}
