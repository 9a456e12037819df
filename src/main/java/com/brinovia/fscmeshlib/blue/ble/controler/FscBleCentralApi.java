package com.brinovia.fscmeshlib.blue.ble.controler;

/**
 * The AT-command link to a module over GATT. Call on the main thread; callbacks come on the main
 * thread.
 */
public interface FscBleCentralApi {
    /**
     * Takes the Bluetooth adapter; call once before the other methods.
     */
    void initialize();

    /**
     * Queues a command for the connected module. Commands are written one at a time; the next
     * one goes when the module has answered "OK" or "ERROR...", and endATCommand() is called
     * when the queue has run empty.
     */
    void sendATCommand(String address, byte[] command);

    /**
     * The callbacks of every connection, from now on.
     */
    void setCallbacks(FscBleCentralCallbacks callbacks);

    /**
     * Connects to the module and opens its AT engine; blePeripheralConnected(.., MODIFY) tells
     * when the link is up, and the module's answer comes through packetReceived.
     */
    void connectToModify(String address);

    /**
     * Closes the link and posts blePeripheralDisconnected with GATT_SUCCESS to the main thread. An
     * address with no open connection is ignored.
     */
    void disconnect(String address);
}
