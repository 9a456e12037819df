/*
 * Supplies a new, empty LinkedList of Request objects on each invocation, for use as a list
 * factory.
 */
package com.brinovia.fscmeshlib.blue.ble.bean

import com.brinovia.fscmeshlib.blue.ble.request.Request

import java.util.LinkedList

internal object RequestListSupplier : () -> LinkedList<Request> {
    override fun invoke(): LinkedList<Request> {
        return LinkedList()
    }
}
