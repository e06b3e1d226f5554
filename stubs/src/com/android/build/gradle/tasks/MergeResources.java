// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle.tasks;

import org.gradle.api.DefaultTask;

/** merge<Variant>Resources. */
public abstract class MergeResources extends DefaultTask {
}
