/*
 * Converts two fixed delays into microseconds.
 */
package network.client

import java.util.concurrent.TimeUnit

/**
 * Delay constants, expressed in microseconds.
 */
internal object Timeouts {
    /**
     * 250 ms converts to 250,000 microseconds.
     */
    val shortDelay = TimeUnit.MICROSECONDS.convert(250, TimeUnit.MILLISECONDS)

    /**
     * 10 seconds converts to 10,000,000 microseconds.
     */
    val longDelay = TimeUnit.MICROSECONDS.convert(10, TimeUnit.SECONDS)
}
