/*
 * Holds one device as plain mutable fields with a getter and setter each; nothing is checked or
 * converted, so unset numbers read 0 and unset strings read null.
 */
package com.brinovia.feasyhome.base;

/**
 * Light or curtain device of a group as sent by device/list and curtain/curtainList.
 */
public class DevBean {
    private int id;
    private int family_id;
    private int room_id;
    private String device_type;
    /** Unicast address in decimal. */
    private String destination;
    /**
     * mac, device_id and address are free text; none is trimmed or checked against the others.
     */
    private String mac;
    private String device_id;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFamily_id() {
        return family_id;
    }

    public void setFamily_id(int family_id) {
        this.family_id = family_id;
    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    /**
     * Gives the address as decimal text; DevGroupBean keeps its destination as an int, so convert
     * one side before comparing a device with a panel or voice box.
     */
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
