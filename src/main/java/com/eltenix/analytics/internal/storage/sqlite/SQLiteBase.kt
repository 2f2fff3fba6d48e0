/*
 * Opens the SDK's database file at version 9 and builds its schema from the contract's table
 * creation and update statements.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteBase(context: Context,
                          private val sqlContract: SQLiteContracts) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)
        // Update steps run after table creation in version order, so a fresh install ends with the
        // full current schema. updateV5 runs its own work on db and returns nothing to execute.
        sqlContract.createTables().forEach { db.execSQL(it) }
        sqlContract.updateV3(db).forEach { db.execSQL(it) }
        sqlContract.updateV4().forEach { db.execSQL(it) }
        sqlContract.updateV5(db)
        sqlContract.updateV6(db).forEach { db.execSQL(it) }
        sqlContract.updateV7().forEach{ db.execSQL(it) }
        sqlContract.updateV8().forEach { db.execSQL(it) }
        sqlContract.updateV9(db).forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade replays the whole create-and-update chain whatever oldVersion is, so each
        // step must be able to run on a database that already has it.
        this.onCreate(db)
    }

    override fun onDowngrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_NAME = "eltenix.db"
        const val DATABASE_VERSION = 9
    }
}
