package com.vallanor.android;

/**
 * Build configuration
 * This file contains build-time constants
 */
public final class BuildConfig {
    public static final String SDK_VERSION = "1.0.13";
    public static final boolean DEBUG = false;
    public static final String BUILD_DATE = "2025-08-26";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_NAME = "AppLinksSDK";
    public static final String LIBRARY_PACKAGE_NAME = "com.vallanor.android";
}
