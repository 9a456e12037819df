package com.brinovia.fscmeshlib.blue.common.utils

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Test data for a file send: length bytes of the ASCII digits 0-9, repeated.
 */
internal fun createTestData(length: Int): InputStream {
    // Byte i is '0' + i % 10, so 12 bytes read "012345678901".
    return ByteArrayInputStream(ByteArray(length) { ('0' + it % 10).code.toByte() })
}
