package com.solronix.finevu2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solronix.finevu2";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.6.9";
    public static final int VERSION_CODE = 169;
}
