/*
 * Keeps process-wide state in public static fields: fixed constants, activation and account
 * values, server endpoints and two shared date formatters. XmlParser.parseLoginXml fills the
 * expiry, master, time-offset, endpoint, icon, notice and upgrade fields from the login reply, so
 * those fields hold null or zero until that parse has run.
 */
package com.pelvolio.coredata;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CoreData {

    public static final boolean IS_GMT = true;  // 是否使用格林尼治时间GMT+08:00
    /**
     * Equal to Integer.MAX_VALUE, the largest int value.
     */
    public static final int END_TIME = 2147483647;
    public static final int FUTURE_TIME = 2115947647;
    /**
     * Eight hours in seconds, 8 × 3600. parseLoginXml adds it to the server timestamp before it
     * derives timeDiff.
     */
    public static int SECONDS_EIGHT_HOURS = 28800;

    public static final int LINE_NUM = 2;  // 线路数

    //=================== 以下为各类变量
    public static boolean activated;  // 是否激活
    public static long activatedTime; // 记录上次激活时间点
    public static String expiredTime; // 过期时间

    public static int decode = 0; //解码器

    public static String g_mac; // mac
    public static String g_account; // 用户id
    public static String g_password; // 密码

    /**
     * Milliseconds between the shifted server clock and System.currentTimeMillis() at login. It
     * stays zero until a timestamp element is parsed.
     */
    public static long timeDiff = 0;
    public static String master;    // 主区域

    public static final String[] LANGS = {"cn", "bg", "en", "jp", "kr"};  // 多语言集合
    public static int langIndex = 0;
    public static boolean IS_PHONE;
    public static int lineIndex;

    public static int ICON_VERSION;//图标版本号
    public static String PLAYBACKCHANNEL_URL;//回看频道接口url
    public static String AUTH_URL;//鉴权相关的接口
    public static String ICON_ZIP_URL;//图标zip包的url
    public static String LOGO_PNG_URL;//logo的url
    public static String NOTIFY_TEXT;//跑马灯内容
    public static String UPDATE_APK_URL; // 版本更新URL
    public static int UPDATE_VERSION; // 版本更新版本号

    public static String FAKE_OPTION_URL;

    public static String urlBackPlay = "";
    public static String urlBase = "";
    public static String urlFavor = "";
    public static String urlIcon = "";
    public static String urlInfo = "";
    public static String urlLive = "";
    public static String urlLogo = "";
    public static String urlNotify = "";
    public static String urlUpdate = "";
    public static String logoUri;



    /**
     * Both formatters use the same pattern, and it has no separator between day and hour.
     */
    public static SimpleDateFormat sdfZero = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.ENGLISH);// 时区
    public static SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.ENGLISH);  // 本地时区

}
