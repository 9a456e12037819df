package com.brinovia.feasyhome.bean;

/**
 * Member of a family as sent by family/memberList; auth_type "manage" marks a manager.
 */
public class MemberBean {
    private String username;
    /**
     * Only the exact String "manage" marks a manager; compare with equals. Any other value does
     * not.
     */
    private String auth_type;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuth_type() {
        return auth_type;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }
}
