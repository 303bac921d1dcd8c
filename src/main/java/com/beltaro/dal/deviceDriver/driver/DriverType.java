/*
 * Names two driver kinds, special and common, which carry no other data.
 */
package com.beltaro.dal.deviceDriver.driver;

/**
 * 驱动类型
 */
public enum DriverType {
    /**
     * 特殊驱动
     */
    SPECIAL,
    /**
     * 普通驱动
     */
    COMMON;

    private DriverType() {
    }
}
