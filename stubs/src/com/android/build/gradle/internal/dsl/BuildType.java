// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle.internal.dsl;

import org.gradle.api.Named;

/** An element of android.buildTypes: debug is debuggable, release may be minified. */
public class BuildType implements Named {
    private final String name;
    private boolean debuggable;
    private boolean minifyEnabled;

    public BuildType(String name) {
        this.name = name;
        this.debuggable = "debug".equals(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public void debuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isMinifyEnabled() {
        return minifyEnabled;
    }

    public void setMinifyEnabled(boolean minifyEnabled) {
        this.minifyEnabled = minifyEnabled;
    }

    public void minifyEnabled(boolean minifyEnabled) {
        this.minifyEnabled = minifyEnabled;
    }
}
