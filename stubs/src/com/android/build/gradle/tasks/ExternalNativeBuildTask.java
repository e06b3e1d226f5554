// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle.tasks;

import java.io.File;
import org.gradle.api.DefaultTask;

/** externalNativeBuild<Variant>; on AGP 7.1 the obj folder holds one folder per architecture. */
public abstract class ExternalNativeBuildTask extends DefaultTask {
    private File objFolder;

    public File getObjFolder() {
        return objFolder;
    }

    public void setObjFolder(File objFolder) {
        this.objFolder = objFolder;
    }
}
