/*
 * Checks SignatureUtils against fixed expected strings: the keyed signature and the sorted,
 * form-encoded parameter string.
 */
package com.obvodor.core.net

import org.junit.Assert.assertEquals
import org.junit.Test

class SignatureUtilsTest {

    @Test
    fun signatureIsBase64HmacSha256KeyedBySalt() {
        // RFC 4231 test case 2: HMAC-SHA256(key "Jefe", "what do ya want for nothing?")
        // = 5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843
        assertEquals(
            "W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
            SignatureUtils.generateSignature("what do ya want for nothing?", "Jefe")
        )
    }

    @Test
    fun formParamsAreSortedByKeyAndFormEncoded() {
        // Insertion order is phone, a&b, code, so the expected a, code, phone order shows sorting;
        // '&' becomes %26, '=' %3D and the space '+'.
        val params = linkedMapOf<String, Any>("phone" to "138 0000", "a&b" to 1, "code" to "x=y")
        assertEquals("a%26b=1&code=x%3Dy&phone=138+0000", SignatureUtils.serializeFormParams(params))
    }
}
