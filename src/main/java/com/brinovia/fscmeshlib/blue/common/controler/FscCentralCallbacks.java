/*
 * Callback interface for central-side events: AT command start, result and end, scan start and
 * stop, packets received and sent, send progress and OTA progress. Every method has an empty
 * default body, so an implementer overrides only the events it needs.
 */
package com.brinovia.fscmeshlib.blue.common.controler;

public interface FscCentralCallbacks {
    default void atCommandCallBack(String meshName, String meshPwd, int meshLtk, int meshMtu) {
    }

    default void startATCommand() {

    }

    default void endATCommand() {

    }

    default void startScan() {

    }

    default void stopScan() {

    }

    default void packetReceived(String address, String text, String characteristic, byte[] packet) {

    }

    default void packetSend(String address, String text, byte[] packet) {

    }

    default void sendPacketProgress(String dstAddress, int totalProgress, byte[] packet) {

    }

    default void otaProgressUpdate(String macAddress, int totalProgress, int currentProgress) {

    }

}
