/*
 * Defines a fixed catalog of database failures, each pairing a numeric code, a default English
 * message and an optional localization key, and turns any entry into a DatabaseException on
 * demand. A caller picks an entry and either reads exception for the stock message and key, or
 * calls one of the two builders to override the message or attach parameters. Every exception
 * built here carries the entry's name and the AppError type.
 */
package com.beltaro.common.errorhandler.error.database

import errors.ErrorCodes
import errors.ErrorType

/**
 * Each code is an offset from ErrorCodes.size200k, so codes stay distinct within this enum only while every
 * offset is unique.
 */
enum class DatabaseError(
    val code: Int,
    val message: String,
    val jsLocalizationKey: String? = null
) {
    DatabaseAccess(
        ErrorCodes.size200k + 1, "Database access failed", "databaseError.dataAccess"
    ),
    DatabaseFileWrong(
        ErrorCodes.size200k + 2, "Database file is wrong", "databaseError.databaseFileWrong"
    ),
    DatabaseIncompatible(
        ErrorCodes.size200k + 3, "Database incompatible", "databaseError.databaseIncompatible"
    ),
    DatabaseLocked(
        ErrorCodes.size200k + 4, "Database is locked", "databaseError.databaseLocked"
    ),
    DatabaseMigration(
        ErrorCodes.size200k + 5, "Failed to write,need migration", "databaseError.databaseMigration"
    ),
    DatabaseNeedUpgrade(
        ErrorCodes.size200k + 6, "Database needs upgrade", "databaseError.databaseNeedUpgrade"
    ),
    DatabaseNotFound(
        ErrorCodes.size200k + 7, "Database not found", "databaseError.databaseNotFound",
    ),
    DatabasePermissionRequired(
        ErrorCodes.size200k + 8, "Database permission required", "databaseError.databasePermissionRequired"
    ),
    DatabaseRecordNotFound(
        ErrorCodes.size200k + 9, "Database record not found", "databaseError.databaseRecordNotFound",
    ),
    DatabasePrimaryKey(
        ErrorCodes.size200k + 10, "Database primary key constraint", "databaseError.databasePrimaryKey"
    );

    /**
     * A new DatabaseException is built on each read rather than cached, so callers never share an
     * instance; parameters are null.
     */
    val exception: DatabaseException
        get() = DatabaseException(this.type, this.code, this.name,this.message,  this.jsLocalizationKey, null)

    /**
     * Swaps in the given text and passes null for both the key and params; e.g.
     * DatabaseLocked.getExceptionWithMessage("busy") yields code size200k + 4, name
     * "DatabaseLocked", message "busy", key null.
     */
    fun getExceptionWithMessage(message: String) : DatabaseException {
        return DatabaseException(this.type, this.code, this.name, message,  null, null)
    }

    /**
     * Keeps the stock message and key and only adds the params map.
     */
    fun getExceptionWithParams(params: Map<String, String>): DatabaseException {
        return DatabaseException(this.type, this.code, this.name, this.message,  this.jsLocalizationKey, params)
    }

    /**
     * Identical for every entry, so type never tells database errors apart; code and name do.
     */
    val type: ErrorType
        get() = ErrorType.AppError

}
