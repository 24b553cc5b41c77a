/*
 * Writes SDK log lines to Android logcat under one tag, filtered by a configured level. Each level
 * method compares the configured level's Android priority with its own and returns early in
 * production; otherwise it formats the message with its parameters and writes it. warnInProduction
 * skips only the production check. setLogLevel is the only writer of the shared level and flag, so
 * calls made before it use INFO outside production.
 */
package com.valneria.sdk.utils

import android.util.Log

object ASLogger {
    /**
     * The INFO default lets info, warn, error and assert through and drops verbose and debug until
     * setLogLevel changes it.
     */
    private var logLevel: LogLevel = LogLevel.INFO
    private var isProductionEnvironment: Boolean = false
    /**
     * Fallback template: if formatting or writing throws, its two slots take the raw message and
     * the parameter array rendered with contentToString.
     */
    private val formatErrorMessage = "Error formatting log message: %s, with params: %s"

    enum class LogLevel(val androidLogLevel: Int) {
        /**
         * This is one above ASSERT, so every method's threshold check is exceeded and nothing is
         * written, not even Assert or warnInProduction.
         */
        NONE(Log.ASSERT + 1),  // Disables all logging
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        ASSERT(Log.ASSERT)
    }

    internal fun setLogLevel(level: LogLevel, isProdEnvironment: Boolean) {
        logLevel = level
        isProductionEnvironment = isProdEnvironment
    }

    internal fun verbose(message: String, vararg parameters: Any) {
        // A call logs only when the configured priority is at or below its own. For example, with
        // WARN (5) configured, verbose (2) returns here because 5 > 2.
        if (isProductionEnvironment || logLevel.androidLogLevel > Log.VERBOSE) return
        try {
            Log.v(Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }

    internal fun debug(message: String, vararg parameters: Any) {
        if (isProductionEnvironment || logLevel.androidLogLevel > Log.DEBUG) return
        try {
            Log.d(Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }

    internal fun info(message: String, vararg parameters: Any) {
        if (isProductionEnvironment || logLevel.androidLogLevel > Log.INFO) return
        try {
            Log.i(Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }

    internal fun warn(message: String, vararg parameters: Any) {
        if (isProductionEnvironment || logLevel.androidLogLevel > Log.WARN) return
        try {
            Log.w(Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }

    /*
     * Warn-level log that is emitted in every build (production included);
     * only the configured log level can suppress it.
     */
    internal fun warnInProduction(message: String, vararg parameters: Any) {
        // With WARN or a lower level configured, this writes even when the production flag is set;
        // only ERROR, ASSERT or NONE drop it.
        if (logLevel.androidLogLevel > Log.WARN) return
        try {
            Log.w(Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }

    internal fun error(message: String, vararg parameters: Any) {
        if (isProductionEnvironment || logLevel.androidLogLevel > Log.ERROR) return
        try {
            Log.e(Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }

    internal fun Assert(message: String, vararg parameters: Any) {
        // Only NONE exceeds the ASSERT priority, so outside production this writes at every other
        // configured level.
        if (isProductionEnvironment || logLevel.androidLogLevel > Log.ASSERT) return
        try {
            Log.println(Log.ASSERT, Constants.LOG_TAG, Util.formatString(message, *parameters))
        } catch (e: Exception) {
            Log.e(Constants.LOG_TAG, Util.formatString(formatErrorMessage, message, parameters.contentToString()))
        }
    }
}
