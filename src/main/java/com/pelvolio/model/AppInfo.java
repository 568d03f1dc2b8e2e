/*
 * Holds one app update's message, version code, transport type and address as plain fields, stored
 * unchanged by their setters with no checks; the version code has a setter but no getter.
 */
package com.pelvolio.model;

/**
 * An available update of this app.
 */
public class AppInfo {
    private String msg;
    private int vercode;
    private String type; // udp or http
    private String url;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setVercode(int vercode) {
        this.vercode = vercode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
