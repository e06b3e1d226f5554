// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle.internal.dsl;

import java.io.File;
import org.gradle.api.Action;

/** android.externalNativeBuild: a native build is configured when cmake or ndkBuild has a path. */
public class ExternalNativeBuild {
    private final Options cmake = new Options();
    private final Options ndkBuild = new Options();

    public Options getCmake() {
        return cmake;
    }

    public void cmake(Action<Options> action) {
        action.execute(cmake);
    }

    public Options getNdkBuild() {
        return ndkBuild;
    }

    public void ndkBuild(Action<Options> action) {
        action.execute(ndkBuild);
    }

    /** The build script of a CMake or ndk-build native build. */
    public static class Options {
        private File path;

        public File getPath() {
            return path;
        }

        public void setPath(File path) {
            this.path = path;
        }

        /**
         * Accepts only a File here; the real plugin's path method takes any path-like object.
         */
        public void path(File path) {
            this.path = path;
        }
    }
}
