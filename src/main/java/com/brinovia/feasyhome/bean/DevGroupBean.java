/*
 * Holds one group record as plain mutable fields with a getter and setter each; Serializable, so a
 * whole group can be put into an Intent or Bundle extra, and nothing is checked, so unset numbers
 * read 0 and unset strings read null.
 */
package com.brinovia.feasyhome.bean;

import java.io.Serializable;

/**
 * Light or curtain group, panel or voice box of a room as sent by the server (family/index,
 * device/groupList, curtain/groupList, scene/groupList). device_type: "01" light, "02" panel,
 * "04" voice box, "05" curtain.
 */
public class DevGroupBean implements Serializable {
    private int id;
    private int family_id;
    private int room_id;
    private String group_name;
    /** Group number as two upper-case hex digits, e.g. "05" (mesh group 0x05C0). */
    private String address;
    private String device_type;
    private int device_count;
    private String device_name;
    private String mac;
    private String second_type;
    /** Unicast address of a panel or voice box. */
    private int destination;
    /**
     * enable and percent are kept as strings; the setters enforce no range or format.
     */
    private String enable;
    private String percent;
    /** Selection flag of the pickers; not sent by the server. */
    private boolean select;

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

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * Returns the two hex digits as text; a caller that needs the number parses it base 16, e.g.
     * "0A" gives 10.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Keeps the code with its leading zero, e.g. "05" for a curtain; it is never parsed here.
     */
    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public int getDevice_count() {
        return device_count;
    }

    public void setDevice_count(int device_count) {
        this.device_count = device_count;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSecond_type() {
        return second_type;
    }

    public void setSecond_type(String second_type) {
        this.second_type = second_type;
    }

    /**
     * An int here, unlike DevBean's decimal-text destination, so convert one side before matching
     * a group with a device.
     */
    public int getDestination() {
        return destination;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
