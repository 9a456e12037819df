/*
 * Holds one group of a scene as plain fields with a getter and setter each and no checks; unlike
 * DevGroupBean it is not Serializable, and it calls its group number group_address rather than
 * address.
 */
package com.brinovia.feasyhome.bean;

/**
 * Group bound to a scene as sent by scene/sceneDetail.
 */
public class SceneGroupBean {
    private int id;
    /**
     * Ties the group to a room; reads 0 until set.
     */
    private int room_id;
    private String group_name;
    private int device_count;
    /**
     * Kept as text and never parsed here, so a caller that needs a number converts it itself.
     */
    private String group_address;
    private String device_type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getDevice_count() {
        return device_count;
    }

    public void setDevice_count(int device_count) {
        this.device_count = device_count;
    }

    public String getGroup_address() {
        return group_address;
    }

    public void setGroup_address(String group_address) {
        this.group_address = group_address;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }
}
