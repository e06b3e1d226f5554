package io.embrace.android.gradle.swazzler.util

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.util.GradleVersion

/**
 * Calls whose form depends on the running Gradle version.
 */
object GradleCompatibilityHelper {

    /**
     * baseVersion drops qualifiers, so a release candidate of 7.4 counts as 7.4.
     */
    private val current: GradleVersion = GradleVersion.current().baseVersion

    private fun isAtLeast(version: String) = current >= GradleVersion.version(version)

    /**
     * Gradle 6.5 to 7.3 need providers read at configuration time to be marked; later versions deprecate the call.
     */
    @Suppress("DEPRECATION")
    fun <T> forUseAtConfigurationTime(provider: Provider<T>): Provider<T> =
        if (isAtLeast("6.5") && !isAtLeast("7.4")) provider.forUseAtConfigurationTime() else provider

    /**
     * The value of [primary] when it has one, else the value of [secondary].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> orElse(primary: Provider<T?>, secondary: Provider<T?>, providers: ProviderFactory): Provider<T> =
        if (isAtLeast("5.6")) {
            (primary as Provider<T>).orElse(secondary as Provider<T>)
        } else {
            // This provider is lazy: it reads primary on each query and reads secondary only when
            // primary has no value.
            providers.provider { primary.orNull ?: secondary.orNull }
        }

    fun isBuildServiceSupported(): Boolean = isAtLeast("6.1")

    fun isGradlePropertyAvailable(): Boolean = isAtLeast("6.2")

    /**
     * Forbids later changes to the property without reading its value now.
     */
    fun <T> finalizeProperty(property: Property<T>) = property.disallowChanges()

    /**
     * The list is fixed at its first read; later changes throw.
     */
    fun <T> finalizeValueOnRead(property: ListProperty<T>) = property.finalizeValueOnRead()

    /**
     * Adds the provider's value to the list; a provider with no value adds nothing instead of emptying the list.
     */
    fun <T> add(property: ListProperty<T>, provider: Provider<T>) =
        property.addAll(provider.map { listOf(it) }.orElse(emptyList()))

    /**
     * Below 5.5 the project creates the container instead.
     */
    fun <T> domainObjectContainer(objects: ObjectFactory, type: Class<T>, project: Project): NamedDomainObjectContainer<T> =
        if (isAtLeast("5.5")) objects.domainObjectContainer(type) else project.container(type)
}
