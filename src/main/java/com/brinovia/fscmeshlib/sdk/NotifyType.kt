/*
 * Defines two NotifyType constants, CHECK with ordinal 0 and RSSI with ordinal 1.
 */
package com.brinovia.fscmeshlib.sdk

enum class NotifyType {
    CHECK, RSSI
}
