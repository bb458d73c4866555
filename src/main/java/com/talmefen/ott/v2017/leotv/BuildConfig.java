package com.talmefen.ott.v2017.leotv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talmefen.ott.v2017.leotv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2011231;
    public static final String VERSION_NAME = "5.0.31";
}
