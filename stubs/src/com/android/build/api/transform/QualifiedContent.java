// Stand-in for the Android Gradle plugin 7.1 Transform API: only what the plugin calls. The real AGP is not served here.
package com.android.build.api.transform;

import java.io.File;
import java.util.Set;

public interface QualifiedContent {
    interface ContentType {
        String name();
    }

    enum DefaultContentType implements ContentType { CLASSES, RESOURCES }

    interface ScopeType {
        String name();
    }

    enum Scope implements ScopeType { PROJECT, SUB_PROJECTS, EXTERNAL_LIBRARIES }

    String getName();

    File getFile();

    Set<ContentType> getContentTypes();

    Set<? super Scope> getScopes();
}
