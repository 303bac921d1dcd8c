/*
 * Link speeds whose rawValue is the rate in Mb/s, with Auto held as 0 and Unknown as -1. The
 * companion's of() maps an integer back to its constant.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class EthernetSpeed(val rawValue: Int) {
    Auto(0),
    Speed10Mb(10),
    Speed100Mb(100),
    Speed1Gb(1000),
    Speed2500Mb(2500),
    Speed5Gb(5000),
    Speed10Gb(10000),
    Speed25Gb(25000),
    Speed40Gb(40000),
    Speed50Gb(50000),
    Speed100Gb(100000),
    Unknown(-1);

    companion object {
        /**
         * Only exact values match, so 1001 or any negative number returns Unknown, and of(-1) also
         * returns Unknown.
         */
        fun of(speed: Int): EthernetSpeed {
            return when (speed) {
                0 -> Auto
                10 -> Speed10Mb
                100 -> Speed100Mb
                1000 -> Speed1Gb
                2500 -> Speed2500Mb
                5000 -> Speed5Gb
                10000 -> Speed10Gb
                25000 -> Speed25Gb
                40000 -> Speed40Gb
                50000 -> Speed50Gb
                100000 -> Speed100Gb
                else -> Unknown
            }
        }
    }
}
