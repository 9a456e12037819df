package com.brinovia.feasyhome.network

/**
 * What DeviceNetwork.getProtocol asks the server for: the agreement of [product] ("home") of the
 * given [type] (1 user agreement, 2 privacy policy).
 */
data class ProtocolParams(val product: String, val type: Int)
