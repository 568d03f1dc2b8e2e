package com.pelvolio.model;

/**
 * Version and address of the channel logos' zip.
 */
public class IconInfo {
    private int version;
    private String url;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
