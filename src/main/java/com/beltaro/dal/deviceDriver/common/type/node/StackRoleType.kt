/*
 * Parses the names of stack member roles into enum constants, ignoring case.
 */
package com.beltaro.dal.deviceDriver.common.type.node

enum class StackRoleType{
    Master,
    Backup,
    Slave,
    Standalone,
    Unknown;


    companion object {
        /**
         * Takes a non-null string, and any name it does not match yields Unknown.
         */
        fun of(type: String): StackRoleType {
            return when (type.lowercase()) {
                "master" -> Master
                "backup" -> Backup
                "slave" -> Slave
                "standalone" -> Standalone
                else -> Unknown
            }
        }
    }
}
