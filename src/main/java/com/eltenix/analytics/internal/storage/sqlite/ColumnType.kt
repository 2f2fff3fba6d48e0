/*
 * Describes a column's SQL type and constraints. Each subclass holds only the flags that fit its
 * type.
 */
package com.eltenix.analytics.internal.storage.sqlite

sealed class ColumnType{
    class Integer(val primaryKey: Boolean = false): ColumnType()
    class Text(val primaryKey: Boolean = false, val unique: Boolean = false): ColumnType()
    class Bool(val primaryKey: Boolean = false, val defaultValue: Boolean): ColumnType()
}
