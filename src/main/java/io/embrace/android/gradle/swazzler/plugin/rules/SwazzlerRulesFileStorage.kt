package io.embrace.android.gradle.swazzler.plugin.rules

import com.google.gson.GsonBuilder
import org.gradle.api.Project

/**
 * Writes the swazzling rules as JSON (class name -> directive names) to build/embrace/swazzling-rules.json.
 */
class SwazzlerRulesFileStorage(project: Project) {

    private val file = project.layout.buildDirectory.file("embrace/swazzling-rules.json").get().asFile

    fun save(rules: Map<String, Set<String>>) {
        file.parentFile.mkdirs()
        // Class names and directives are sorted, so the same rules always give the same file
        // content.
        file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(rules.mapValues { it.value.sorted() }.toSortedMap()))
    }
}
