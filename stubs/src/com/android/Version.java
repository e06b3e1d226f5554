// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android;

public final class Version {
    /** The AGP version this stand-in reproduces. */
    public static final String ANDROID_GRADLE_PLUGIN_VERSION = "7.1.3";

    private Version() {
    }
}
