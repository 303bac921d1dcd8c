/*
 * Kinds of configuration edit an operation can request, plus UNKNOWN.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class EditOperation {
    CREATE,
    REPLACE,
    DELETE,
    MERGE,
    UNKNOWN;
}
