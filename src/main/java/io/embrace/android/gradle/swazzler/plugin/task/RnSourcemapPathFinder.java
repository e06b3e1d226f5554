/*
 * Builds the locations of React Native JavaScript bundle and source map files from a project's
 * build directory, the variant data and the optional "react" project property map. The class holds
 * no state besides constants, so each method can be called on its own and in any order. The source
 * map lookups return whatever FileUtils.getFileAtPath gives for the built path. getBundleFile
 * always builds a File, even when nothing exists there.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;

public class RnSourcemapPathFinder {

    private static final String SOURCE_MAP_NAME = "android-embrace.bundle.map";
    private static final String DEFAULT_REACT_NATIVE_SOURCE_MAP_NAME = "index.android.bundle.map";
    private static final String GENERATED_ASSETS_FOLDERS = "generatedAssetsFolders";

    private final static String REACT_PROPERTY = "react";
    private final static String BUNDLE_ASSET_NAME = "bundleAssetName";
    private final static String DEFAULT_BUNDLE_NAME = "index.android.bundle";

    private final static Logger logger = Logger.newLogger(RnSourcemapPathFinder.class);

    /**
     * Method which returns android source map file in react-native packages
     */
    File getSourceMapFileReactNative(Project project, AndroidCompactedVariantData variantData) {
        String path = project.getBuildDir().getPath();
        String dirName = variantData.getDirName();
        // For example, build dir /app/build with dirName "release" gives
        // /app/build/generated/sourcemaps/react/release.
        String sourceMapsDirPath = String.format("%s/generated/sourcemaps/%s/%s", path, REACT_PROPERTY, dirName);

        // default name
        String sourceMapFile = DEFAULT_REACT_NATIVE_SOURCE_MAP_NAME;

        // retrieves custom bundle asset name
        Map<String, ?> reactProps = (Map<String, ?>) project.findProperty(REACT_PROPERTY);
        // findProperty returns null when no "react" property exists, which leaves the default map
        // name in place.
        if (reactProps != null && reactProps.containsKey(BUNDLE_ASSET_NAME)) {
            String bundleAssetName = (String) reactProps.get(BUNDLE_ASSET_NAME);
            if (bundleAssetName != null && !"".equals(bundleAssetName)) {
                // A custom bundle name such as "main.jsbundle" gives the map name
                // "main.jsbundle.map". A null or empty value keeps index.android.bundle.map.
                sourceMapFile = bundleAssetName + ".map";
            }
        }

        return FileUtils.getFileAtPath(String.format("%s/%s", sourceMapsDirPath, sourceMapFile));
    }

    /**
     * Method which returns the embrace source map file from the generated sourcemaps folder
     */
    File getSourceMapFile(Project project) {
        String path = project.getBuildDir().getPath();
        String sourceMapsDirPath = String.format("%s/generated/sourcemaps", path);
        logger.debug(String.format("Source map file path=%s", sourceMapsDirPath));
        // Unlike the React Native lookup, this path ignores the variant and uses one fixed file
        // name directly under generated/sourcemaps.
        String filePath = String.format("%s/%s", sourceMapsDirPath, SOURCE_MAP_NAME);
        return FileUtils.getFileAtPath(filePath);
    }

    File getBundleFile(Project project, AndroidCompactedVariantData variantData) {
        String bundleAssetName = DEFAULT_BUNDLE_NAME;
        String jsBundleDir = "";
        // Capitalizing builds variant-specific keys: the variant name "freeRelease" gives
        // "bundleFreeReleaseJsAndAssets" and "jsBundleDirFreeRelease".
        String variantName = StringUtils.capitalize(variantData.getName());
        String bundleJsAssetsName = String.format("bundle%sJsAndAssets", variantName);
        String jsBundleDirName = String.format("jsBundleDir%s", variantName);
        logger.debug(String.format("bundleJsAssetsName=%s / jsBundleDirName=%s", bundleJsAssetsName, jsBundleDirName));

        if (project.hasProperty(REACT_PROPERTY)) {
            logger.debug("Project has react properties");
            // property() is called only after hasProperty() is true, so it cannot fail for lack of
            // the property.
            Map<String, ?> reactProps = (Map<String, ?>) project.property(REACT_PROPERTY);
            if (reactProps != null && reactProps.containsKey(jsBundleDirName)) {
                jsBundleDir = reactProps.get(jsBundleDirName).toString();
                logger.debug(String.format("jsBundleDir=%s", jsBundleDir));
            }
            if (reactProps != null && reactProps.containsKey(BUNDLE_ASSET_NAME)) {
                bundleAssetName = reactProps.get(BUNDLE_ASSET_NAME).toString();
                logger.debug(String.format("bundleAssetName=%s", bundleAssetName));
            }
        } else {
            logger.debug("Project does not have react properties");
        }

        // Without a configured jsBundleDir, fall back to the generated assets folder of the bundle task
        if (jsBundleDir.equals("")) {
            // The bundle task is looked up as a project property by its variant-specific name, and
            // its generatedAssetsFolders are read only when the task exposes them.
            if (project.hasProperty(bundleJsAssetsName)) {
                Task task = (Task) project.property(bundleJsAssetsName);
                if (task.hasProperty(GENERATED_ASSETS_FOLDERS)) {
                    FileCollection generatedAssetsFolders = (FileCollection) task.property(GENERATED_ASSETS_FOLDERS);
                    // getAsPath joins all folders of the collection with the platform path
                    // separator, so a single folder yields its plain path.
                    jsBundleDir = generatedAssetsFolders.getAsPath();
                    logger.info(String.format("A custom bundle path wasn't found, it will be retrieved from the " +
                            "assets folder=%s.", jsBundleDir));
                } else {
                    logger.debug(String.format("Property %s not found in task=%s", GENERATED_ASSETS_FOLDERS, task.getName()));
                }
            } else {
                logger.debug(String.format("Property %s not found in project", bundleJsAssetsName));
            }
        }

        // If no directory was found, jsBundleDir stays "" and the result is the relative path of
        // the bundle name alone, for example "index.android.bundle".
        Path bundleFilePath = Paths.get(jsBundleDir, bundleAssetName);
        logger.info(String.format("Bundle file path: %s", bundleFilePath.toString()));
        return bundleFilePath.toFile();
    }


    /**
     * Uses the same flavor/build type folder rule as the mapping lookup: flavor "free" with build
     * type "release" gives <buildDir>/outputs/embrace/free/release, and a blank flavor gives
     * <buildDir>/outputs/embrace/release.
     */
    String getBundleFilesPath(Project project, AndroidCompactedVariantData variantData) {
        String flavorName = variantData.getFlavorName();
        String buildTypeName = variantData.getBuildTypeName();
        String bundleFileFolder;

        if (StringUtils.isBlank(flavorName)) {
            bundleFileFolder = buildTypeName;
        } else {
            bundleFileFolder = String.format("%s/%s", flavorName, buildTypeName);
        }
        return String.format("%s/outputs/embrace/%s", project.getBuildDir(), bundleFileFolder);
    }
}
