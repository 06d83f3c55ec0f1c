package com.sec.allsharecastplayer;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.sec.allsharecastplayer";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "normalFHD";
    public final static int VERSION_CODE = 6;
    public final static String VERSION_NAME = "";
    // Fields from product flavor: normal
    public final static String FLAVOR_product = "normal";
    // Fields from product flavor: FHD
    public final static String FLAVOR_resolution = "FHD";
}
