// Stand-in for the Android Gradle plugin 7.1 Transform API: only what the plugin calls. The real AGP is not served here.
package com.android.build.api.transform;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface TransformOutputProvider {
    void deleteAll() throws IOException;

    File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
            Set<? super QualifiedContent.Scope> scopes, Format format);
}
