/*
 * A public factory that returns a new, empty LinkedList of strings on each call.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import java.util.LinkedList

object StringListSupplier : () -> LinkedList<String> {
    override fun invoke(): LinkedList<String> {
        return LinkedList()
    }
}
