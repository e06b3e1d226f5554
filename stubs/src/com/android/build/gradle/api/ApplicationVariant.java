// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle.api;

import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.tasks.ExternalNativeBuildTask;
import com.android.build.gradle.tasks.MergeResources;
import java.util.Collection;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskProvider;

/** One application variant (build type, as this stand-in has no product flavors). */
public interface ApplicationVariant {
    String getName();

    String getDirName();

    /** Empty when the variant has no product flavor. */
    String getFlavorName();

    BuildType getBuildType();

    String getApplicationId();

    String getVersionName();

    int getVersionCode();

    TaskProvider<MergeResources> getMergeResourcesProvider();

    Collection<TaskProvider<ExternalNativeBuildTask>> getExternalNativeBuildProviders();

    /** Adds generated resource folders; the collection's build dependencies run before resources merge. */
    void registerGeneratedResFolders(FileCollection folders);
}
