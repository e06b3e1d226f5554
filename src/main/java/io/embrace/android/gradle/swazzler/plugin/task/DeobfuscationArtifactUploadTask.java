package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.tasks.InputDirectory;

public class DeobfuscationArtifactUploadTask extends GradleUploadTask {

	public static final String NAME = "deobfuscationArtifactUploadTask";

	private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);
	private final DirectoryProperty buildInfoInputDirectory;

	/**
	 * Used both in the two candidate paths and as the file name sent in the multipart part.
	 */
	private static final String FILE_NAME_MAPPING_TXT  = "mapping.txt";

	public DeobfuscationArtifactUploadTask() {
		buildInfoInputDirectory = getObjects().directoryProperty();
	}

	@Override
	public void onRun() {
		super.onRun();

		try {
			// Wrapping every exception in TaskException makes the task fail, after the exception
			// has been reported.
			logger.info(String.format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.",
				getAppId().get(), getBuildId().get()));
			File file = findMappingFile();
			uploadMappingFile(file);

		} catch (Exception e) {
			getSentryLogger().get().sendException(e);
			throw new TaskException("Failed uploading mapping artifact.", e);
		}
	}

	File findMappingFile() throws FileNotFoundException {
		String filesPathPre36 = getDeobfuscationFilesPathPre36();
		File mappingFilePre36 = FileUtils.getFileAtPath(filesPathPre36);
		String filesPathPost36 = getDeobfuscationFilesPathPost36();
		File mappingFilePost36 = FileUtils.getFileAtPath(filesPathPost36);

		// A null from FileUtils.getFileAtPath is treated as "no file at that path", so there are
		// four cases: both found, only one found, or neither found.
		if (mappingFilePost36 != null && mappingFilePre36 != null) {
			// Both layouts can give the same path, for example when the variant name equals the
			// build type name. Only differing paths are logged as multiple artifacts.
			if (!mappingFilePre36.getPath().equalsIgnoreCase(mappingFilePost36.getPath())) {
				logger.info(String.format("Found multiple mapping artifacts for variant %s", getVariantInfo().get().getName()));
			}

			// The comparison is strict, so equal timestamps select the Pre36 file; when both paths
			// are the same file this returns that file.
			if (mappingFilePost36.lastModified() > mappingFilePre36.lastModified()) {
				logger.debug("Selected mappingFilePost36 as most recently modified");
				return mappingFilePost36;
			} else {
				logger.debug("Selected mappingFilePre36 as most recently modified");
				return mappingFilePre36;
			}
		} else if (mappingFilePost36 != null) {
			return mappingFilePost36;
		} else if (mappingFilePre36 != null) {
			return mappingFilePre36;
		} else {
			FileNotFoundException e = new FileNotFoundException(String.format("Could not find deobfuscation symbol mapping artifact for variant %s.", getVariantInfo().get().getName()));
			getSentryLogger().get().sendException(e);
			throw e;
		}
	}

	private void uploadMappingFile(File file) throws IOException {
		logger.info(String.format("Uploading deobfuscation symbol mapping file {%s}", file.getAbsolutePath()));
		RequestBody requestBody = prepareRequestBody(file, getAppId().get(), getApiToken().get(), getBuildId().get());

		// onError only logs a warning and does not throw, so an error reported through this
		// callback does not on its own fail the task.
		executeUpload(getUrlSymbolUpload().get(),
			requestBody,
			new UploadResponse() {
				@Override
				public void onResponse(ResponseBody responseBody) {
					logger.info(String.format(
						"Deobfuscation symbols mapping file was successfully uploaded {variant=%s build_id=%s}",
						getVariantInfo().get().getName(), getBuildId().get()));
				}

				@Override
				public void onError(String errorMessage, int code) {
					logger.warn(String.format(
						"Failed to upload deobfuscation symbols mapping file {variant=%s build_id=%s}. status=%d error=%s",
						getVariantInfo().get().getName(), getBuildId().get(), code, errorMessage));
				}
			});
	}

	/**
	 * Sends app id, token and build id as plain form fields. The file part is always named
	 * mapping.txt, whatever the file's real name, and has the text/plain media type from
	 * HttpConstants.
	 */
	MultipartBody prepareRequestBody(File file, String appId, String apiToken, String buildId) {
		return new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("app", appId)
			.addFormDataPart("token", apiToken)
			.addFormDataPart("id", buildId)
			.addFormDataPart("file",
				FILE_NAME_MAPPING_TXT,
				RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
			.build();
	}

	private String getDeobfuscationFilesPathPre36() {
		String flavorName = getVariantInfo().get().getFlavorName();
		String buildTypeName = getVariantInfo().get().getBuildTypeName();
		String mappingFileFolder;

		// A blank flavor drops the flavor segment: flavor "free" with build type "release" gives
		// folder "free/release", while no flavor gives "release".
		if (StringUtils.isBlank(flavorName)) {
			mappingFileFolder = buildTypeName;
		} else {
			mappingFileFolder = String.format("%s/%s", flavorName, buildTypeName);
		}

		File buildDir = buildInfoInputDirectory.get().getAsFile();
		return String.format("%s/outputs/mapping/%s/%s", buildDir, mappingFileFolder, FILE_NAME_MAPPING_TXT);
	}
	
	private String getDeobfuscationFilesPathPost36() {
		// Uses the whole variant name as a single folder; for example, if getName() returns
		// "freeRelease", the path is <buildDir>/outputs/mapping/freeRelease/mapping.txt.
		String mappingFileFolder = getVariantInfo().get().getName();
		File buildDir = buildInfoInputDirectory.get().getAsFile();
		return String.format("%s/outputs/mapping/%s/%s", buildDir, mappingFileFolder, FILE_NAME_MAPPING_TXT);
	}

	@InputDirectory
	public DirectoryProperty getBuildInfoInputDirectory() {
		return buildInfoInputDirectory;
	}
}
