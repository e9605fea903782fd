package expo.modules.sweepywidgetcenter;

/**
 * Build configuration
 * This file contains build-time constants
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "expo.modules.sweepywidgetcenter";
    
    // Default API configuration
    public static final String API_BASE_URL = "https://api.widgets.example";
}
