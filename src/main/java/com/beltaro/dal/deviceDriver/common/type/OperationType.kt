/*
 * The four CRUD actions an operation can perform.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class OperationType {
    CREATE,
    READ,
    UPDATE,
    DELETE,
}
