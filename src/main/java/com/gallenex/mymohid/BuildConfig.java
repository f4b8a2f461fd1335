package com.gallenex.mymohid;

/**
 * What Gradle would generate for this build: the app's package.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.gallenex.mymohid";
}
