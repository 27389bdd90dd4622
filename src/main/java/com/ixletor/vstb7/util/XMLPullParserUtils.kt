/*
 * Helpers for walking an XmlPullParser: reading attributes by full or prefix-stripped name,
 * turning them into numbers with a zero fallback, reading trimmed element text, testing start and
 * end tags, and skipping a subtree. The attribute and tag checks read the parser's current event
 * without moving it, while getText and maybeSkipTag advance it, so callers position the parser on
 * the relevant tag first.
 */
package com.ixletor.vstb7.util

import org.xmlpull.v1.XmlPullParser

/**
 * Linear scan returning the first attribute whose full name, prefix included, equals
 * attributeName, or null if none does.
 */
public inline fun getAttributeValue(xpp: XmlPullParser, attributeName: String): String? {
    for (i in 0 until xpp.attributeCount) {
        if (xpp.getAttributeName(i) == attributeName) {
            return xpp.getAttributeValue(i)
        }
    }
    return null
}

public inline fun getAttributeValueIgnorePrefix(
    xpp: XmlPullParser,
    attributeName: String): String? {
    for (i in 0 until xpp.attributeCount) {
        // Compares after stripPrefix, so "xlink:href" matches "href", and an unprefixed name
        // matches as it is.
        if (stripPrefix(xpp.getAttributeName(i)) == attributeName) {
            return xpp.getAttributeValue(i)
        }
    }
    return null
}

public inline fun getDoubleAttributeValue(
    xpp: XmlPullParser,
    attributeName: String) : Double {
    // A missing attribute and an unparsable value both fall through the elvis to 0.0, the same
    // result as a real zero; the Float, Int and Long variants below do likewise with their own
    // zero.
    return getAttributeValue(xpp,
        attributeName
    )?.let {
        try {
            it.toDouble()
        } catch (nfe: NumberFormatException) {
            null
        }
    } ?: 0.0
}

public inline fun getFloatAttributeValue(
    xpp: XmlPullParser,
    attributeName: String) : Float {
    return getAttributeValue(xpp,
        attributeName
    )?.let {
        try {
            it.toFloat()
        } catch (nfe: NumberFormatException) {
            null
        }
    } ?: 0.0f
}

public inline fun getIntAttributeValue(
    xpp: XmlPullParser,
    attributeName: String): Int{
    return getAttributeValue(xpp,
        attributeName
    )?.let {
        try {
            it.toInt()
        } catch (nfe: NumberFormatException) {
            null
        }
    } ?: 0
}

public inline fun getLongAttributeValue(xpp: XmlPullParser, attributeName: String): Long {
    return getAttributeValue(xpp,
        attributeName
    )?.let {
        try {
            it.toLong()
        } catch (nfe: NumberFormatException) {
            null
        }
    } ?: 0L
}

public inline fun getText(xpp: XmlPullParser): String? {
    var text: CharSequence? = null
    // Moves one event forward; only a TEXT event is kept, after which nextTag moves on, normally
    // to the element's end tag. Any other event leaves the parser there and returns null.
    if (xpp.next() == XmlPullParser.TEXT) {
        text = xpp.text
        xpp.nextTag()
    }
    var result: String? = null
    text?.apply {
        var start = 0
        var end = length - 1
        // First advances start past leading characters <= ' ', then flips startFound and moves end
        // back; "  ab \n" gives start 2, end 3, "ab", and all-whitespace text gives "".
        var startFound = false

        // Trims characters up to ' ' from both ends of the text.
        while (start <= end) {
            val next = if (startFound) this[end] else this[start]
            if (next <= ' ') {
                if (startFound) {
                    end--
                } else {
                    start++
                }
            } else {
                startFound = if (startFound) {
                    break
                } else {
                    true
                }
            }
        }
        result = subSequence(start, end+1).toString()
    }
    return result
}

public inline fun isEndTag(xpp: XmlPullParser): Boolean {
    return xpp.eventType == XmlPullParser.END_TAG
}

public inline fun isEndTag(xpp: XmlPullParser, name: String) : Boolean {
    return isEndTag(xpp) && xpp.name == name
}

public inline fun isEndTagIgnorePrefix(xpp: XmlPullParser, name: String) : Boolean {
    return isEndTag(xpp) && stripPrefix(xpp.name) == name
}

public inline fun isStartTag(xpp: XmlPullParser): Boolean {
    return xpp.eventType == XmlPullParser.START_TAG
}

public inline fun isStartTag(xpp: XmlPullParser, name: String) : Boolean {
    return isStartTag(xpp) && xpp.name == name
}

public inline fun isStartTagIgnorePrefix(xpp: XmlPullParser, name: String) : Boolean {
    return isStartTag(xpp) && stripPrefix(xpp.name) == name
}

public inline fun maybeSkipTag(xpp: XmlPullParser) {
    if (!isStartTag(xpp)) {
        return
    }
    // Depth 1 stands for the current start tag; nested starts add one, end tags subtract one, and
    // other events leave it, so the loop stops on the matching end tag.
    var depth = 1
    while (depth != 0) {
        xpp.next()
        if (isStartTag(xpp)) {
            depth++
        } else if (isEndTag(xpp)) {
            depth--
        }
    }
}

public inline fun stripPrefix(name: String): String? {
    var result = name
    // Only the first colon counts, so "a:b:c" becomes "b:c".
    val separatorIndex = result.indexOf(':')
    if (separatorIndex != -1) {
        result = result.substring(separatorIndex + 1)
    }
    return result
}
