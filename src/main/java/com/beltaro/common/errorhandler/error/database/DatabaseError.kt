package com.beltaro.common.errorhandler.error.database

import s2.b_2
import s2.c_2

/**
 * Each code is an offset from b_2.a.c(), so codes stay distinct within this enum only while every
 * offset is unique.
 */
enum class DatabaseError(
    val code: Int,
    val message: String,
    val jsLocalizationKey: String? = null
) {
    DatabaseAccess(
        b_2.a.c() + 1, "Database access failed", "databaseError.dataAccess"
    ),
    DatabaseFileWrong(
        b_2.a.c() + 2, "Database file is wrong", "databaseError.databaseFileWrong"
    ),
    DatabaseIncompatible(
        b_2.a.c() + 3, "Database incompatible", "databaseError.databaseIncompatible"
    ),
    DatabaseLocked(
        b_2.a.c() + 4, "Database is locked", "databaseError.databaseLocked"
    ),
    DatabaseMigration(
        b_2.a.c() + 5, "Failed to write,need migration", "databaseError.databaseMigration"
    ),
    DatabaseNeedUpgrade(
        b_2.a.c() + 6, "Database needs upgrade", "databaseError.databaseNeedUpgrade"
    ),
    DatabaseNotFound(
        b_2.a.c() + 7, "Database not found", "databaseError.databaseNotFound",
    ),
    DatabasePermissionRequired(
        b_2.a.c() + 8, "Database permission required", "databaseError.databasePermissionRequired"
    ),
    DatabaseRecordNotFound(
        b_2.a.c() + 9, "Database record not found", "databaseError.databaseRecordNotFound",
    ),
    DatabasePrimaryKey(
        b_2.a.c() + 10, "Database primary key constraint", "databaseError.databasePrimaryKey"
    );

    /**
     * A getter, not a stored value, so every read builds a new DatabaseException.
     */
    val exception: DatabaseException
        get() = DatabaseException(this.type, this.code, this.name,this.message,  this.jsLocalizationKey, null)

    /**
     * The caller's text replaces the default message and the localization key is dropped, so the
     * given message is the one shown.
     */
    fun getExceptionWithMessage(message: String) : DatabaseException {
        return DatabaseException(this.type, this.code, this.name, message,  null, null)
    }

    fun getExceptionWithParams(params: Map<String, String>): DatabaseException {
        return DatabaseException(this.type, this.code, this.name, this.message,  this.jsLocalizationKey, params)
    }

    val type: c_2
        get() = c_2.AppError

}
