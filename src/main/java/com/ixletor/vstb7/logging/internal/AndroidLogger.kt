/*
 * Writes messages to the Android log through instrumentation calls. Each level first checks
 * isLevelEnabled, so a filtered call never runs its message lambda. The builder's call-site prefix
 * flag defaults to the debug-build flag and can be changed only in debug builds. Error messages
 * always get the prefix, while other levels get it only when the logger's flag is set.
 */
package com.ixletor.vstb7.logging.internal

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.logging.Logger

@Instrumented
internal class AndroidLogger private constructor(
    override val tag: String,
    override val verboseMask: Int,
    private val prefixCallSiteInfo: Boolean
) : Logger {

    class AndroidBuilder : Builder() {
        override var prefixCallSiteInfo: Boolean = FoundationInternals.isDebugBuild

        override fun build(): AndroidLogger {
            return AndroidLogger(tag, verboseMask, prefixCallSiteInfo)
        }

        /**
         * Outside debug builds the argument is ignored, so release loggers keep the default,
         * false.
         */
        override fun prefixCallSiteInfo(truthValue: Boolean): AndroidBuilder {
            if (FoundationInternals.isDebugBuild) {
                prefixCallSiteInfo = truthValue
            }
            return this
        }
    }

    private inline fun applyCallSiteInfo(forceApply: Boolean = false, lazyMessage: () -> String?): String {
        var msg: String

        if (forceApply || prefixCallSiteInfo) {
            // Inlined into the logging method, so index 1 is the code that called the logger.
            val stackTrace = Throwable().stackTrace

            // Keeps only the simple class name: for "a.b.Caller", lastIndexOf gives 3, so the
            // substring is "Caller". With no dot, -1 + 1 keeps the whole name.
            val callerClassName = stackTrace[1].className.substring(stackTrace[1].className.lastIndexOf(".") + 1)
            val methodName = stackTrace[1].methodName
            val lineNo = stackTrace[1].lineNumber

            // Gives, for example, "[Caller:run@42] " ahead of the message, and a null message
            // leaves only this prefix.
            msg = "[$callerClassName:$methodName@$lineNo] "
            msg += lazyMessage() ?: ""
        } else {
            msg = lazyMessage() ?: ""
        }

        return msg
    }

    private inline fun applyFilter(level: Level, executionBlock: () -> Unit) {
        if (isLevelEnabled(level)) {
            executionBlock()
        }
    }

    override fun debug(lazyMessage: () -> String?) {
        applyFilter(Level.DEBUG) {
            LogInstrumentation.d(tag, applyCallSiteInfo(false, lazyMessage))
        }
    }

    override fun error(lazyMessage: () -> String?) {
        applyFilter(Level.ERROR) {
            LogInstrumentation.e(tag, applyCallSiteInfo(true, lazyMessage))
        }
    }

    override fun info(lazyMessage: () -> String?) {
        applyFilter(Level.INFO) {
            LogInstrumentation.i(tag, applyCallSiteInfo(false, lazyMessage))
        }
    }

    override fun trace(lazyMessage: () -> String?) {
        applyFilter(Level.TRACE) {
            // Trace is written at Android's verbose level.
            LogInstrumentation.v(tag, applyCallSiteInfo(false, lazyMessage))
        }
    }

    override fun warn(lazyMessage: () -> String?) {
        applyFilter(Level.WARN) {
            LogInstrumentation.w(tag, applyCallSiteInfo(false, lazyMessage))
        }
    }

    override fun error(throwable: Throwable?, lazyMessage: () -> String?) {
        applyFilter(Level.ERROR) {
            // The throwable may be null and is passed on unchanged.
            LogInstrumentation.e(tag, applyCallSiteInfo(true, lazyMessage), throwable)
        }
    }
}
