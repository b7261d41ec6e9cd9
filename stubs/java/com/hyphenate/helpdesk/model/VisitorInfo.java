package com.hyphenate.helpdesk.model;

import java.io.Serializable;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): what the support staff sees of the visitor. */
public class VisitorInfo implements Serializable {

    private String name;
    private String nickName;
    private String phone;

    public VisitorInfo name(String name) {
        this.name = name;
        return this;
    }

    public VisitorInfo nickName(String nickName) {
        this.nickName = nickName;
        return this;
    }

    public VisitorInfo phone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }
}
