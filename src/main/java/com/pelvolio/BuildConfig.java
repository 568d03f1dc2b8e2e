package com.pelvolio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.hditv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 403;
    public static final String VERSION_NAME = "2024.10.3";
}
