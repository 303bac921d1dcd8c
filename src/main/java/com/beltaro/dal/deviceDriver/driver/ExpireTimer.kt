/*
 * Schedules transaction expiry on a pool of four scheduler threads, counting delays in seconds.
 * startExpireTimer keeps each pending future in a map keyed by transaction id. When the delay
 * elapses, the task drops its own entry and asks the transaction manager to expire that id.
 * cancelExpireTimer removes and cancels the entry, so a timer that has not yet fired never runs.
 */
package com.beltaro.dal.deviceDriver.driver

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

open class ExpireTimer(private val reqTransactionManager: RequestTransactionManager = RequestTransactionManager.instance) {

    companion object {
        /**
         * This shared timer is a different object from the one RequestTransactionManager lazily
         * builds for itself.
         */
        val instance = ExpireTimer()
        private val TAG = ExpireTimer::class.java.simpleName
    }
    private val executor = Executors.newScheduledThreadPool( 4)

    /**
     * The running timers by transaction id, so cancelling one transaction's timer leaves the
     * others running.
     */
    private val futures = ConcurrentHashMap<String, ScheduledFuture<*>>()

    /**
     * Nothing tracks this future, so such a task cannot be cancelled through this class.
     */
    open fun scheduleTask(command: Runnable?, delay: Long) {
        executor.schedule(command, delay, TimeUnit.SECONDS)
    }

    open fun startExpireTimer(reqTransactionId: String?, expireTime: Long) {
        val future = executor.schedule({
            reqTransactionId?.let { futures.remove(it) }
            reqTransactionManager.expireTransaction(reqTransactionId)
        }, expireTime, TimeUnit.SECONDS)
        // A null id still schedules the expiry, but there is no key to cancel it by later.
        reqTransactionId?.let { futures[it] = future }
        Log.d(TAG,"Start expire timer for request transaction($reqTransactionId) success")
    }

    open fun cancelExpireTimer(reqTransactionId: String?) {
        // cancel(false) does not interrupt an expiry callback that is already running.
        reqTransactionId?.let { futures.remove(it) }?.cancel(false)
    }
}
