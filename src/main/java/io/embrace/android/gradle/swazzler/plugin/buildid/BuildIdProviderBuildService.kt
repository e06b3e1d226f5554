/*
 * Serves build IDs through a Gradle shared build service. The first lookup creates a
 * DefaultBuildIdProvider, and both lookups forward to it. The delegate is never reset afterwards,
 * and subclasses can supply a different one by overriding the factory method.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * BuildIdProvider implementation for the BuildService abstraction in Gradle.
 */
internal abstract class BuildIdProviderBuildService :
    BuildIdProvider,
    BuildService<BuildServiceParameters.None>,
    AutoCloseable {

    // Delegate the BuildIdProvider methods to DefaultBuildIdProvider, initialized
    // when the first method is called
    protected lateinit var delegate: DefaultBuildIdProvider

    override fun getBuildIdFor(variantName: String?): String? {
        // Same lazy check as getAllBuildIds, so whichever lookup runs first creates the delegate.
        if (!::delegate.isInitialized) {
            delegate = initializeDelegateBuildIdProvider()
        }
        return delegate.getBuildIdFor(variantName)
    }

    override fun getAllBuildIds(): Map<String, String> {
        if (!::delegate.isInitialized) {
            delegate = initializeDelegateBuildIdProvider()
        }
        return delegate.getAllBuildIds()
    }

    /**
     * Nothing is released here, so the delegate stays as created.
     */
    override fun close() {
    }

    /**
     * Called only by the lazy checks, and at most once when first needed.
     */
    @VisibleForTesting
    protected open fun initializeDelegateBuildIdProvider(): DefaultBuildIdProvider = DefaultBuildIdProvider()
}
