package com.brinovia.feasyhome.network

/** The server's answer to DeviceNetwork.getProtocol: [code] 200 means [data] holds the page URL. */
data class ProtocolResponse(val code: Int, val data: ProtocolData)

/** The agreement page's address; empty when the server gave none. */
data class ProtocolData(val url: String)
