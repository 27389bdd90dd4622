/*
 * Provides onApi25, which runs a block with Build.VERSION.SDK_INT set to N_MR1 and always restores
 * the previous value, even when the block throws. The test uses it to check how two time parsers
 * read a fractional second.
 */
package com.ixletor.vstb7.util

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Runs [test] as on an API 25 device. */
internal fun onApi25(test: () -> Unit) {
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
    try {
        test()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
}

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    @Test
    fun aFractionOfASecondIsReadAsAFraction() = onApi25 {
        assertEquals(1500.0, parseTimeStringFormatToMillisecondsInDouble("00:00:01.5000"), 0.0)
        assertEquals(1.5, parseTimeStringToMillisecondsInDouble("00:00:01.5"), 0.0)
    }
}
