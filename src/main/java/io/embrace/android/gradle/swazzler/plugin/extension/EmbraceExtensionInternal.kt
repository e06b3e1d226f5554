/*
 * Holds the values the plugin's tasks read as lazy Gradle properties: project-wide ones such as
 * the token and host URL, and one VariantExtension per variant in a named container. Actions fill
 * the variant entries, and task actions later map these properties onto task inputs, so values set
 * after the tasks are configured still reach them.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import javax.inject.Inject

/**
 * The embrace-internal extension: the values the plugin's tasks read, project-wide and per variant.
 */
open class EmbraceExtensionInternal(objectFactory: ObjectFactory) {
    /**
     * Reading variants before it is assigned throws; BaseVariantToEmbraceExtensionInternal looks
     * entries up in it, so it must be set first.
     */
    lateinit var variants: NamedDomainObjectContainer<VariantExtension>

    val apiToken: Property<String> = objectFactory.property(String::class.java)
    /**
     * This holds only the host; endpoint paths such as the mapping path are appended to it.
     */
    val symbolStoreHostUrl: Property<String> = objectFactory.property(String::class.java)
    val ndkEnabled: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val projectType: Property<ProjectType> = objectFactory.property(ProjectType::class.java)
    val unitySymbolsDir: Property<UnitySymbolsDir> = objectFactory.property(UnitySymbolsDir::class.java)

    open class VariantExtension @Inject constructor(private val name: String, objectFactory: ObjectFactory) : Named {
        val buildId: Property<String> = objectFactory.property(String::class.java)
        val appId: Property<String> = objectFactory.property(String::class.java)
        val sdkConfig: Property<String> = objectFactory.property(String::class.java)
        val flavorName: Property<String> = objectFactory.property(String::class.java)
        val buildTypeName: Property<String> = objectFactory.property(String::class.java)
        val versionName: Property<String> = objectFactory.property(String::class.java)
        val dirName: Property<String> = objectFactory.property(String::class.java)
        val unityConfig: Property<UnityConfig> = objectFactory.property(UnityConfig::class.java)
        val isBuildTypeDebuggable: Property<Boolean> = objectFactory.property(Boolean::class.java)

        // The container keys entries by this name, so getByName(variant.name) finds the entry.
        override fun getName(): String = name
    }
}
