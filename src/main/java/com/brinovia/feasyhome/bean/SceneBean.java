/*
 * A mutable, serializable record of one scene. It holds the id, name, image, code and owning
 * family_id, the int flags show_popup and is_on, and two untyped fastjson arrays of light groups
 * and curtain groups. The arrays keep their entries as raw JSON, so readers pull fields from them
 * by key rather than through typed beans.
 */
package com.brinovia.feasyhome.bean;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

public class SceneBean implements Serializable {

    private int id;
    private String scene_name;
    private int family_id;
    private String scene_image;
    private String scene_code;
    private int show_popup;
    private int is_on;
    /**
     * Light groups and curtain groups are held apart, mirroring the separate /api/device and
     * /api/curtain group endpoints in Api.
     */
    private JSONArray groupList;
    private JSONArray curtainGroupList;
    private boolean isSelect = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public int getFamily_id() {
        return family_id;
    }

    public void setFamily_id(int family_id) {
        this.family_id = family_id;
    }

    public String getScene_image() {
        return scene_image;
    }

    public void setScene_image(String scene_image) {
        this.scene_image = scene_image;
    }

    public String getScene_code() {
        return scene_code;
    }

    public void setScene_code(String scene_code) {
        this.scene_code = scene_code;
    }

    public int getShow_popup() {
        return show_popup;
    }

    public void setShow_popup(int show_popup) {
        this.show_popup = show_popup;
    }

    public int getIs_on() {
        return is_on;
    }

    public void setIs_on(int is_on) {
        this.is_on = is_on;
    }

    /**
     * Returns the stored array itself, not a copy, so edits made through it change this bean.
     */
    public JSONArray getGroupList() {
        return groupList;
    }

    /**
     * Stores the given reference as-is, and null is accepted.
     */
    public void setGroupList(JSONArray groupList) {
        this.groupList = groupList;
    }

    public JSONArray getCurtainGroupList() {
        return curtainGroupList;
    }

    public void setCurtainGroupList(JSONArray curtainGroupList) {
        this.curtainGroupList = curtainGroupList;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
