// Stand-in for the Android Gradle plugin 7.1 Transform API: only what the plugin calls. The real AGP is not served here.
package com.android.build.api.transform;

public interface DirectoryInput extends QualifiedContent {
}
