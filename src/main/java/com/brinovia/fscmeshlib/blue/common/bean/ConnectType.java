/*
 * Names three connection kinds: connect, modify and OTA.
 */
package com.brinovia.fscmeshlib.blue.common.bean;

public enum ConnectType {
    CONNECT,
    MODIFY,
    OTA
}
