/*
 * Pairs a location's display text with its code as two plain strings, both null until set.
 */
package com.brinovia.feasyhome.bean;

/**
 * Entry of the location dictionary (family/getLocationList).
 */
public class GroupLocationBean {
    private String text;
    private String code;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
