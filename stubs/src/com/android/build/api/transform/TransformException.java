// Stand-in for the Android Gradle plugin 7.1 Transform API: only what the plugin calls. The real AGP is not served here.
package com.android.build.api.transform;

public class TransformException extends Exception {
    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransformException(Throwable cause) {
        super(cause);
    }
}
