/*
 * Checks that JWTMapJsonAdapter reads a payload object into a map, with the number 1700000000
 * coming back as the Double 1.7E9.
 */
package com.ixletor.vstb7.jwt

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class JWTMapJsonAdapterTest {
    @Test
    fun aTokenPayloadObjectIsReadIntoAMap() {
        val payload = JWTMapJsonAdapter().fromJson(Buffer().writeUtf8("""{"sub":"news-app","exp":1700000000}"""))
        assertEquals(mapOf("sub" to "news-app", "exp" to 1.7E9), payload)
    }
}
