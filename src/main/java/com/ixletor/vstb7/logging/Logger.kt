/*
 * Defines the SDK logger with lazily built messages, bitmask levels and a builder that sets tag,
 * mask and call-site prefixing.
 */
package com.ixletor.vstb7.logging

/**
 * The SDK's logger. A level is logged when its bit is set in [verboseMask].
 */
interface Logger {
    val tag: String
    val verboseMask: Int

    /**
     * Tests the level's bit: the default mask is 4+8+16=28, so WARN (8) is on and DEBUG (2) is
     * off.
     */
    fun isLevelEnabled(level: Level): Boolean = verboseMask and level.mask != 0

    fun trace(lazyMessage: () -> String?)
    fun debug(lazyMessage: () -> String?)
    fun info(lazyMessage: () -> String?)
    fun warn(lazyMessage: () -> String?)
    fun error(lazyMessage: () -> String?)
    fun error(throwable: Throwable?, lazyMessage: () -> String?)

    enum class Level(val mask: Int) {
        TRACE(1), DEBUG(2), INFO(4), WARN(8), ERROR(16)
    }

    abstract class Builder {
        var tag: String = "VSTB7"
            protected set
        var verboseMask: Int = Level.INFO.mask or Level.WARN.mask or Level.ERROR.mask
            protected set
        abstract var prefixCallSiteInfo: Boolean

        fun tag(tag: String): Builder {
            this.tag = tag
            return this
        }

        /** Enables [level] and every level above it. */
        fun maxVerboseLevel(level: Level): Builder {
            // Ors the masks of level and every later enum constant; for DEBUG that is 2+4+8+16=30,
            // leaving only TRACE off.
            verboseMask = Level.values().filter { it.ordinal >= level.ordinal }.fold(0) { mask, l -> mask or l.mask }
            return this
        }

        abstract fun prefixCallSiteInfo(truthValue: Boolean): Builder

        abstract fun build(): Logger
    }

    companion object {
        val DEFAULT_LOGGER_LEVEL: Level = Level.INFO
    }
}
