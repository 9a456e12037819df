package com.brinovia.feasyhome.bean;

/**
 * One button of a panel's layout as sent by panel/panelDetail.
 */
public class PanelBtnBean {
    /**
     * title has no default and may be null, unlike the three fields below.
     */
    private String title;
    /** "true" or "false". */
    private String select = "false";
    /** Empty when the button is unbound. */
    private String bind_id = "";
    /** "01", "05", "1A" or "1C". */
    private String bind_type = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public String getBind_id() {
        return bind_id;
    }

    public void setBind_id(String bind_id) {
        this.bind_id = bind_id;
    }

    public String getBind_type() {
        return bind_type;
    }

    public void setBind_type(String bind_type) {
        this.bind_type = bind_type;
    }
}
