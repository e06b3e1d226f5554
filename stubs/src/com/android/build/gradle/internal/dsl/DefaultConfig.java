// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle.internal.dsl;

/** android.defaultConfig. */
public class DefaultConfig {
    private String applicationId;
    private String versionName;
    /**
     * An unset version code is 1 in this stub, while AGP's DSL leaves it null.
     */
    private int versionCode = 1;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void applicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void versionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void versionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
