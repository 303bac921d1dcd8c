/*
 * Keeps the process-wide window focus state and notifies observers only when the value actually
 * changes, passing the new boolean.
 */
package ui.blockui

import java.util.Observable

import com.dravifen.CiscoLogger as Logger

object WindowFocusObservable: Observable() {
    private var focused = false

    fun updateFocus(value: Boolean) {
        val didFocusChanged: Boolean = focused != value
        if (didFocusChanged) {
            val previousStatus: Boolean = focused
            val tag = WindowFocusObservable::class.java.simpleName
            Logger.logDebug(tag, "focus changed to WindowFocusViewObservable from ${previousStatus} to ${value}")
            focused = value
            // setChanged must come before notifyObservers, or Observable skips the notification.
            setChanged()
            notifyObservers(value)
        }
    }
}
