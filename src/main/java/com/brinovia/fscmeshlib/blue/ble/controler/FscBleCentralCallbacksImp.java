package com.brinovia.fscmeshlib.blue.ble.controler;

/**
 * Callbacks that ignore every event; subclass and override the events needed.
 */
public class FscBleCentralCallbacksImp implements FscBleCentralCallbacks {
}
