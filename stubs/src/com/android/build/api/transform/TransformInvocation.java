// Stand-in for the Android Gradle plugin 7.1 Transform API: only what the plugin calls. The real AGP is not served here.
package com.android.build.api.transform;

import java.util.Collection;

public interface TransformInvocation {
    Collection<TransformInput> getInputs();

    TransformOutputProvider getOutputProvider();

    boolean isIncremental();
}
