/*
 * Plain data holder for one channel: two integer ids, a display name, a logo, a flag and three
 * address or guide strings. Every field has a getter and a setter with no validation, so a null
 * string or a zero id passes straight through. A caller fills it field by field and reads it back
 * the same way.
 */
package com.pelvolio.model;

public class Channel {
    /**
     * id and chId are separate values; neither setter changes the other.
     */
    private int id;
    private int chId;
    private String name;
    private String httpurl; // 回看节目列表
    private String hotlink; // 直播地址
    /**
     * Kept as an int with no range check, so any value a caller sets is stored as is.
     */
    private int flag;       // 收藏
    private String logo;
    private String epg;     // 节目表

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChId() {
        return chId;
    }

    public void setChId(int chId) {
        this.chId = chId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHttpurl() {
        return httpurl;
    }

    public void setHttpurl(String httpurl) {
        this.httpurl = httpurl;
    }

    public String getHotlink() {
        return hotlink;
    }

    public void setHotlink(String hotlink) {
        this.hotlink = hotlink;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getEpg() {
        return epg;
    }

    public void setEpg(String epg) {
        this.epg = epg;
    }
}
