package com.brinovia.feasyhome.bean;

/**
 * Entry of the light or curtain type dictionary (family/getLightList, curtain/curtainTypeList).
 */
public class GroupNameBean {
    /**
     * text is the readable entry of the dictionary and code is its key, as sent.
     */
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
