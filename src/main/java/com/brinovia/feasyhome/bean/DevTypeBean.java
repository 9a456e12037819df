/*
 * A serializable pair of a one-byte device type code and its display name, with a mutable
 * selection flag.
 */
package com.brinovia.feasyhome.bean;

import java.io.Serializable;

public class DevTypeBean implements Serializable {


    /**
     * 设备类型
     */
    private byte devType;

    /**
     * 设备名称
     */
    private String devName;

    public DevTypeBean(byte devType, String devName) {
        this.devType = devType;
        this.devName = devName;
    }

    /**
     * The constructor does not set this flag, so every new instance starts unselected until
     * setSelect(true) is called. It is serialized with the other fields.
     */
    private boolean isSelect = false;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public byte getDevType() {
        return devType;
    }

    public void setDevType(byte devType) {
        this.devType = devType;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }



}
