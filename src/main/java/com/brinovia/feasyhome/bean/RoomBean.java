/*
 * Holds a room's id, its family's id and its name as plain fields; Serializable, so a whole room
 * can go into an Intent or Bundle extra.
 */
package com.brinovia.feasyhome.bean;

import java.io.Serializable;

/**
 * Room of a family as sent by the server (family/roomList, family/index roomList).
 */
public class RoomBean implements Serializable {
    private int id;
    private int family_id;
    /**
     * Name as given; null until set.
     */
    private String room_name;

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

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }
}
