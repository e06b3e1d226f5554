// Stand-in for the Android Gradle plugin 7.1: only what the plugin calls. The real AGP is not served here.
package com.android.build.gradle;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.DefaultConfig;
import com.android.build.gradle.internal.dsl.ExternalNativeBuild;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.gradle.api.Action;
import org.gradle.api.DomainObjectSet;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;

/** The android extension of an application project. */
public class AppExtension {
    private final DefaultConfig defaultConfig = new DefaultConfig();
    private final ExternalNativeBuild externalNativeBuild;
    private final NamedDomainObjectContainer<BuildType> buildTypes;
    private final DomainObjectSet<ApplicationVariant> applicationVariants;
    private final List<Transform> transforms = new ArrayList<>();

    public AppExtension(Project project) {
        // Created through ObjectFactory so the DSL's `ndkBuild { path ... }` closures configure the options.
        externalNativeBuild = project.getObjects().newInstance(ExternalNativeBuild.class);
        buildTypes = project.container(BuildType.class, BuildType::new);
        buildTypes.create("debug");
        buildTypes.create("release");
        applicationVariants = project.getObjects().domainObjectSet(ApplicationVariant.class);
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    public void defaultConfig(Action<DefaultConfig> action) {
        action.execute(defaultConfig);
    }

    public NamedDomainObjectContainer<BuildType> getBuildTypes() {
        return buildTypes;
    }

    public void buildTypes(Action<NamedDomainObjectContainer<BuildType>> action) {
        action.execute(buildTypes);
    }

    public ExternalNativeBuild getExternalNativeBuild() {
        return externalNativeBuild;
    }

    public void externalNativeBuild(Action<ExternalNativeBuild> action) {
        action.execute(externalNativeBuild);
    }

    /** Filled by AppPlugin after evaluation, one element per build type. */
    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }

    /**
     * The dependencies argument is ignored in this stub, while AGP makes the transform's task
     * depend on them.
     */
    public void registerTransform(Transform transform, Object... dependencies) {
        transforms.add(transform);
    }

    public List<Transform> getTransforms() {
        return Collections.unmodifiableList(transforms);
    }
}
