// Stand-in for the Android Gradle plugin 7.1 Transform API: only what the plugin calls. The real AGP is not served here.
package com.android.build.api.transform;

import java.io.IOException;
import java.util.Set;

/** A legacy class transform, run by the Android plugin's per-variant transform task. */
public abstract class Transform {
    public abstract String getName();

    public abstract Set<QualifiedContent.ContentType> getInputTypes();

    public abstract Set<? super QualifiedContent.Scope> getScopes();

    public abstract boolean isIncremental();

    public void transform(TransformInvocation transformInvocation)
            throws TransformException, InterruptedException, IOException {
    }
}
