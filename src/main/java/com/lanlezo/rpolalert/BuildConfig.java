package com.lanlezo.rpolalert;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.rpolalert";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10303;
    public static final String VERSION_NAME = "1.3.3";
}
