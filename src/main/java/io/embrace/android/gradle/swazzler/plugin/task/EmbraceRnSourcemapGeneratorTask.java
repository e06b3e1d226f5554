/*
 * Finds a variant's React Native bundle and sourcemap, copies them into the variant's output
 * folder and posts the copies. onInit orders the task after bundle<Variant>JsAndAssets when that
 * task is registered. onRun takes every path from RnSourcemapPathFinder, and takes the form fields
 * and the HTTP call from GradleUploadTask. A missing file or an I/O error ends in a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData;
import io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

/**
 * Task that copies the variant's React Native bundle and its sourcemap into the variant's embrace
 * outputs folder and uploads both as a multipart form to the sourcemap upload URL.
 */
public class EmbraceRnSourcemapGeneratorTask extends GradleUploadTask {

	private static final Logger logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask.class);
	/**
	 * Resolves the bundle, both candidate maps and the output folder from the project and variant;
	 * it is only consulted in onRun.
	 */
	private final RnSourcemapPathFinder pathFinder = new RnSourcemapPathFinder();

	/**
	 * Runs after React Native's bundle task when there is one, as that task writes the bundle and
	 * its map.
	 */
	@Override
	public void onInit() {
		// For variant release this looks up bundleReleaseJsAndAssets. tryGetTaskProvider checks
		// the registered names, so the bundle task is not realized, and when it is absent no
		// ordering is added.
		String bundleTaskName = String.format("bundle%sJsAndAssets", StringUtils.capitalize(getVariantInfo().get().getName()));
		TaskProvider<Task> bundleTask = TaskRegistrationUtilsKt.tryGetTaskProvider(getProject(), bundleTaskName);
		if (bundleTask != null) {
			dependsOn(bundleTask);
		}
	}

	@Override
	public void onRun() {
		super.onRun();
		Project project = getProject();
		AndroidCompactedVariantData variantData = getVariantInfo().get();

		File bundle = pathFinder.getBundleFile(project, variantData);
		// isFile also rejects a directory at that path, so failing here stops the task before
		// anything is copied or sent.
		if (!bundle.isFile()) {
			throw new TaskException(String.format("React Native bundle not found at %s.", bundle.getPath()),
				new FileNotFoundException(bundle.getPath()));
		}
		// React Native's own map comes first, else the one this plugin generates.
		File sourceMap = pathFinder.getSourceMapFileReactNative(project, variantData);
		if (sourceMap == null) {
			sourceMap = pathFinder.getSourceMapFile(project);
		}
		if (sourceMap == null) {
			String searched = String.format("%s/generated/sourcemaps", project.getBuildDir());
			throw new TaskException(String.format("React Native sourcemap of variant %s not found under %s.",
				variantData.getName(), searched), new FileNotFoundException(searched));
		}

		try {
			// Java evaluates the arguments left to right, so the bundle is copied before the map,
			// and the upload then reads the copies rather than the originals.
			File outputDir = new File(pathFinder.getBundleFilesPath(project, variantData));
			uploadBundle(copyInto(bundle, outputDir), copyInto(sourceMap, outputDir));
		} catch (IOException e) {
			// Copy and HTTP failures land here; a non-2xx answer throws nothing and only reaches
			// onError.
			throw new TaskException("Failed uploading React Native bundle and sourcemap.", e);
		}
	}

	private File copyInto(File file, File dir) throws IOException {
		Files.createDirectories(dir.toPath());
		File copy = new File(dir, file.getName());
		// REPLACE_EXISTING lets a rerun overwrite the previous copy, which keeps the source's own
		// file name.
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return copy;
	}

	private void uploadBundle(File bundle, File sourceMap) throws IOException {
		logger.info(String.format("Uploading React Native bundle {%s} and sourcemap {%s}", bundle, sourceMap));
		// Besides app, token and id, the form gets parts named bundle and sourcemap, each carrying
		// its file name and sent as an octet stream.
		MultipartBody requestBody = newUploadForm()
			.addFormDataPart("bundle", bundle.getName(), RequestBody.create(HttpConstants.MEDIA_TYPE_OCTET_STREAM, bundle))
			.addFormDataPart("sourcemap", sourceMap.getName(), RequestBody.create(HttpConstants.MEDIA_TYPE_OCTET_STREAM, sourceMap))
			.build();

		// As for the mapping upload, an error answer is only logged and does not fail the task.
		executeUpload(getUrlSymbolUpload().get(), requestBody, new UploadResponse() {
			@Override
			public void onResponse(ResponseBody responseBody) {
				logger.info(String.format("React Native bundle and sourcemap were successfully uploaded {variant=%s build_id=%s}",
					getVariantInfo().get().getName(), getBuildId().get()));
			}

			@Override
			public void onError(String errorMessage, int code) {
				logger.warn(String.format("Failed to upload React Native bundle and sourcemap {variant=%s build_id=%s}. status=%d error=%s",
					getVariantInfo().get().getName(), getBuildId().get(), code, errorMessage));
			}
		});
	}
}
