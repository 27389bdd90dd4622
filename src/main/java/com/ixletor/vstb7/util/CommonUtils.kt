package com.ixletor.vstb7.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.UiThread
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.PrintWriter
import java.io.StringWriter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal const val EMPTY_STRING = ""

internal const val TABLET_DEVICE = "androidtablet"
internal const val MOBILE_DEVICE = "androidmobile"
internal const val TV_DEVICE = "androidtv"

internal const val ONE_SECOND_IN_MS = 1000
internal const val UNKNOWN_DOUBLE_VAL = -1.0

/**
 * Method will convert the received [data] or [error] to Result object. Throws IllegalArgumentException when both are null.
 * If both input values are present, then preference goes with [data].
 */
internal fun <T, R> convertToResult(data: T? = null, error: R? = null): Result<T, R> {
    return when {
        // Data wins when both are present, so an error passed alongside data is dropped.
        data != null -> Result.Success(data)
        error != null -> Result.Failure(error)
        else -> throw IllegalArgumentException("Required value was null.")
    }
}

/**
 * Negative values print as two's complement, e.g. -1 gives "ffffffff" and 255 gives "ff".
 */
internal inline fun Int.hexString() = Integer.toHexString(this)

/**
 * Fetch the application context using ActivityThread.
 */
@SuppressLint("PrivateApi")
@UiThread
internal fun getApplicationContext() : Context {
   return Class.forName("android.app.ActivityThread")
       .getMethod("currentApplication").invoke(null).let {
           (it as Application).applicationContext
       }
}

/**
 * Determine the device type: TV when leanback is supported, tablet when there is no phone radio, mobile otherwise.
 */
@SuppressLint("PrivateApi")
@UiThread
internal fun getDeviceType() : String =
    getApplicationContext().run {   
      // Leanback is checked first, so a TV that also has a phone radio still reports as TV.
      if( packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ) {
          TV_DEVICE
      } else {
          val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
          if(telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
              TABLET_DEVICE
          } else {
              MOBILE_DEVICE
          }
      }
   }


/**
 * Concverts epoch time in milliseconds to ISO 8601 date format in UTC timezone.
 *
 * @param epochTime Epoch time in milliseconds.
 */
internal fun epochTimeToIso8601UTCDate(epochTime: Long): String {
    // Locale.ENGLISH keeps the output ASCII whatever the device locale; milliseconds are dropped,
    // e.g. 0 gives "1970-01-01T00:00:00Z".
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    val date = Date(epochTime)
    return dateFormat.format(date)
}

/**
 * Concverts iso8601 date format in UTC time stamp to epoch time.
 *
 * @param iso8601Date iso8601 date format in UTC time stamp.
 */
internal fun iso8601UTCDateToEpochTime(iso8601Date: String): Long {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    val parsedDate = sdf.parse(iso8601Date)
    // parse throws ParseException on text that does not match; checkNotNull throws
    // IllegalStateException if it returns null.
    return checkNotNull(parsedDate).time
}

/**
 * Method formats the milliseconds to "hh:mm:ss" format
 */
internal fun formatTimeInHHMMSS(timeMs: Long): String {
    // Hours are not wrapped at 24, e.g. 90,061,000 ms gives "25:01:01".
    return String.format(
        "%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(timeMs),
        TimeUnit.MILLISECONDS.toMinutes(timeMs) % 60,
        TimeUnit.MILLISECONDS.toSeconds(timeMs) % 60
    )
}

/**
 * SimpleDateFormat reads fraction digits as a count of milliseconds, so a trailing fraction is cut
 * or padded to three digits, e.g. "00:00:01.5" becomes "00:00:01.500".
 */
private fun withMillisecondFraction(time: String) =
    time.replace(Regex("\\.(\\d+)$")) { "." + it.groupValues[1].padEnd(3, '0').take(3) }

internal fun parseTimeStringToMillisecondsInDouble(time: String): Double {
    // ISO 8601 date format variations
    val isoDateFormats = arrayOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()),
        SimpleDateFormat("HH:mm:ss.SSSS", Locale.getDefault()),
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()),
        SimpleDateFormat("HH:mm", Locale.getDefault()),
        SimpleDateFormat("HH", Locale.getDefault())
    )
    isoDateFormats.forEach {
        try {
            it.timeZone = TimeZone.getTimeZone("UTC");
            return it.parse(withMillisecondFraction(time))?.let {
                // The millisecond value is divided by ONE_SECOND_IN_MS, e.g. "00:01:30" parses to
                // 90000 ms and returns 90.0.
                it.time.toDouble() / ONE_SECOND_IN_MS
            } ?: UNKNOWN_DOUBLE_VAL
        } catch (ex: Exception) {
            val dateFormatPattern = it.toPattern()
            FoundationInternals.getLogger().trace { ex.localizedMessage?.let { message -> "$message for date format $dateFormatPattern" } }
        }
    }
    // Reached only when every pattern threw.
    return UNKNOWN_DOUBLE_VAL
}


/**
 * Parses a time of day string (HH:mm:ss.SSSS, HH:mm:ss, HH:mm or HH) to time in milliseconds.
 *
 * @return Time in milliseconds if string was in supported format. Returns UNKNOWN_DOUBLE_VAL when the string is in invalid format.
 */
internal fun parseTimeStringFormatToMillisecondsInDouble(time: String): Double {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
        // ISO 8601 date format variations
        val isoDateFormats = arrayOf(
            SimpleDateFormat("HH:mm:ss.SSSS", Locale.getDefault()),
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()),
            SimpleDateFormat("HH:mm", Locale.getDefault()),
            SimpleDateFormat("HH", Locale.getDefault())
        )
        isoDateFormats.forEach {
            try {
                it.timeZone = TimeZone.getTimeZone("UTC");
                return it.parse(withMillisecondFraction(time))?.let {
                    it.time.toDouble()
                } ?: UNKNOWN_DOUBLE_VAL
            } catch (ex: Exception) {
                val dateFormatPattern = it.toPattern()
                FoundationInternals.getLogger().trace { ex.localizedMessage?.let { message -> "$message for date format $dateFormatPattern" } }
            }
        }
        return UNKNOWN_DOUBLE_VAL
    } else {
        try {
            val localTime = LocalTime.parse(time)
            // Nanoseconds are truncated to whole milliseconds, e.g. "01:30" gives 5,400,000.0.
            return TimeUnit.NANOSECONDS.toMillis(localTime.toNanoOfDay()).toDouble()
        } catch (ex: Exception) {
            FoundationInternals.getLogger().trace { ex.localizedMessage?.let { message -> "$message for time $time" } }
        }
        return UNKNOWN_DOUBLE_VAL
    }
}

internal fun Throwable.stackTraceString(): String {
    val stringWriter = StringWriter()
    printStackTrace(PrintWriter(stringWriter))
    return stringWriter.toString()
}

internal fun computeDisplayDimensions() : Pair<Int, Int> {
    val windowManager = (
        getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    )
    val displayMetrics: DisplayMetrics = DisplayMetrics()

    // If the window manager or default display is missing, the metrics stay at 0, so the result is
    // (0, 0).
    windowManager?.let {
        it.defaultDisplay?.let {
            it.getMetrics(displayMetrics)
        }
    }

    return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
}
