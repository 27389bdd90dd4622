/*
 * Finds the first verification resource named as a JavaScript resource whose apiFramework
 * attribute equals omid, and returns its value as the script URL, or null when nothing matches.
 */
package com.ixletor.vstb7.player.ad.om.util

import com.ixletor.vstb7.player.ad.om.AdVerification
import com.ixletor.vstb7.player.ad.om.VerificationResource

const val JS_RESOURCE_NAME = "JavaScriptResource"

const val JS_RESOURCE_ATTR_KEY_API_FRAMEWORK = "apiFramework"

const val JS_RESOURCE_ATTR_VAL_OMID = "omid"


fun findJavaScriptResourceURL(adVerification: AdVerification): String? {
    var javaScriptResourceURL: String? = null
    for (currentResource: VerificationResource in adVerification.verificationResources) {
        if (JS_RESOURCE_NAME == currentResource.name) {
            val currentResourceAttributes = currentResource.attributes
            if (currentResourceAttributes.containsKey(JS_RESOURCE_ATTR_KEY_API_FRAMEWORK) &&
                    JS_RESOURCE_ATTR_VAL_OMID == currentResourceAttributes[JS_RESOURCE_ATTR_KEY_API_FRAMEWORK]) {
                javaScriptResourceURL = currentResource.value
                // Breaking here keeps the earliest match when several resources qualify; with no
                // match or an empty list, the null start value is returned.
                break
            }
        }
    }

    return javaScriptResourceURL
}
