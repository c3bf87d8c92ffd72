/*
 * Sends log calls made through AbsLog to android.util.Log, picking the Log method that matches
 * each Level. The second overload does the same but also passes the throwable, so Android appends
 * its stack trace to the entry.
 */
package com.tencent.rdelivery.dependencyimpl

import android.util.Log
import com.tencent.rdelivery.dependency.AbsLog

class SystemLog : AbsLog() {
    override fun log(tag: String?, logLevel: Level, msg: String?) {
        // Only VERBOSE, DEBUG, INFO, WARN and ERROR produce output; any other Level falls into the
        // empty else branch and the message is dropped.
        when (logLevel) {
            Level.VERBOSE -> {
                Log.v(tag, msg)
            }
            Level.DEBUG -> {
                Log.d(tag, msg)
            }
            Level.INFO -> {
                Log.i(tag, msg)
            }
            Level.WARN -> {
                Log.w(tag, msg)
            }
            Level.ERROR -> {
                Log.e(tag, msg)
            }
            else -> {
            }
        }
    }

    /**
     * Uses the same level mapping as the overload above, so a change to one mapping should be made
     * in both.
     */
    override fun log(tag: String?, logLevel: Level, msg: String?, throwable: Throwable?) {
        when (logLevel) {
            Level.VERBOSE -> {
                Log.v(tag, msg, throwable)
            }
            Level.DEBUG -> {
                Log.d(tag, msg, throwable)
            }
            Level.INFO -> {
                Log.i(tag, msg, throwable)
            }
            Level.WARN -> {
                Log.w(tag, msg, throwable)
            }
            Level.ERROR -> {
                Log.e(tag, msg, throwable)
            }
            else -> {
            }
        }
    }
}
