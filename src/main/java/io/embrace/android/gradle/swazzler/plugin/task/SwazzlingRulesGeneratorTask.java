/*
 * Gradle task that writes the smart swazzling rules file by calling saveSwazzlingRules() on the
 * SmartSwazzlingManager held in its property. The property must be set before the task runs.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import org.gradle.api.provider.Property;

public class SwazzlingRulesGeneratorTask extends GradleTask {

	public static final String NAME = "generateEmbraceSwazzlingRulesFor";

	private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

	private Property<SmartSwazzlingManager> smartSwazzlingManagerProperty;

	public SwazzlingRulesGeneratorTask() {
		smartSwazzlingManagerProperty = getObjects().property(SmartSwazzlingManager.class);
	}

	@Override
	public void onInit() {
	}

	@Override
	public void onRun() {

		try {
			logger.info("Generating smart swazzling rules file.");
			smartSwazzlingManagerProperty.get().saveSwazzlingRules();
		} catch (Exception e) {
			logger.warn("Unable to generate swazzling rules");
			getSentryLogger().get().sendException(e);
			// Rethrowing the caught Exception compiles without a throws clause because the try
			// body throws no checked exceptions. The original exception is therefore what fails
			// the task, after it has been logged and reported.
			throw e;
		}
	}

	public Property<SmartSwazzlingManager> getSmartSwazzlingManagerProperty() {
		return smartSwazzlingManagerProperty;
	}
}
