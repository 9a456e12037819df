/*
 * Supplies a fresh, empty LinkedList of byte arrays every time it is invoked.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import java.util.LinkedList

internal object ByteArrayListSupplier : () -> LinkedList<ByteArray> {
    override fun invoke(): LinkedList<ByteArray> {
        return LinkedList()
    }
}
