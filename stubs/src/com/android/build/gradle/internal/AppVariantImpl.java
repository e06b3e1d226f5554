// Stand-in for the Android Gradle plugin 7.1: one application variant, seen through both the old
// (ApplicationVariant) and the new (Variant) API. The real AGP is not served here.
package com.android.build.gradle.internal;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Variant;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.DefaultConfig;
import com.android.build.gradle.tasks.ExternalNativeBuildTask;
import com.android.build.gradle.tasks.MergeResources;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskProvider;

public class AppVariantImpl implements ApplicationVariant, Variant {
    private final BuildType buildType;
    private final DefaultConfig defaultConfig;
    /** Registered with transformClassesWith: factory class and parameters configuration, in order. */
    final List<Map.Entry<Class<?>, Function1<Object, Unit>>> asmFactories = new ArrayList<>();
    FramesComputationMode framesMode = FramesComputationMode.COPY_FRAMES;
    /** Everything registered with registerGeneratedResFolders; merge<V>Resources depends on it. */
    final ConfigurableFileCollection generatedRes;
    TaskProvider<MergeResources> mergeResources;
    final List<TaskProvider<ExternalNativeBuildTask>> nativeBuilds = new ArrayList<>();

    public AppVariantImpl(BuildType buildType, DefaultConfig defaultConfig, ConfigurableFileCollection generatedRes) {
        this.buildType = buildType;
        this.defaultConfig = defaultConfig;
        this.generatedRes = generatedRes;
    }

    @Override
    public String getName() {
        return buildType.getName();
    }

    @Override
    public String getDirName() {
        return getName();
    }

    @Override
    public String getFlavorName() {
        return "";
    }

    @Override
    public BuildType getBuildType() {
        return buildType;
    }

    @Override
    public String getApplicationId() {
        // This stub returns the DSL value, or null when it is unset, while AGP then takes the
        // application id from the manifest's package and the version name from the manifest.
        return defaultConfig.getApplicationId();
    }

    @Override
    public String getVersionName() {
        return defaultConfig.getVersionName();
    }

    @Override
    public int getVersionCode() {
        return defaultConfig.getVersionCode();
    }

    @Override
    public TaskProvider<MergeResources> getMergeResourcesProvider() {
        return mergeResources;
    }

    @Override
    public Collection<TaskProvider<ExternalNativeBuildTask>> getExternalNativeBuildProviders() {
        return nativeBuilds;
    }

    @Override
    public void registerGeneratedResFolders(FileCollection folders) {
        generatedRes.from(folders);
    }

    /** The stand-in's only input is the app's own classes, which both scopes cover. */
    @Override
    @SuppressWarnings("unchecked")
    public <ParamT extends InstrumentationParameters> void transformClassesWith(
            Class<? extends AsmClassVisitorFactory<ParamT>> factoryClass, InstrumentationScope scope,
            Function1<? super ParamT, Unit> config) {
        asmFactories.add(new AbstractMap.SimpleEntry<>(factoryClass, (Function1<Object, Unit>) config));
    }

    @Override
    public void setAsmFramesComputationMode(FramesComputationMode mode) {
        framesMode = mode;
    }
}
