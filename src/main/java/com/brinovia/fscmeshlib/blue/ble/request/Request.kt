package com.brinovia.fscmeshlib.blue.ble.request

/**
 * One queued AT command: the bytes to write to the module's write characteristic.
 */
internal class Request(@JvmField val data: ByteArray)
