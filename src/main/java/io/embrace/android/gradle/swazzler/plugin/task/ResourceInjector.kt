package io.embrace.android.gradle.swazzler.plugin.task

import java.io.File
import java.io.IOException

/**
 * Writes the build info that the SDK reads at runtime as Android string resources.
 */
internal class ResourceInjector {

    /**
     * The values to write; a getter whose value cannot be read throws IllegalStateException.
     */
    interface Configuration {
        fun getAppId(): String
        fun getNdkEnabled(): Boolean
        fun getSdkConfig(): String?
        fun getBuildTypeName(): String
        fun getFlavorName(): String?
        fun getBuildId(): String
    }

    /**
     * Writes [dir]/values/embrace_build_info.xml, one string per value; the SDK config and the flavor only when set.
     */
    @Throws(IOException::class)
    fun writeBuildInfoFile(dir: File, config: Configuration) {
        // The list order is the file order; null values are dropped, so a missing SDK config or a
        // blank flavor writes no string.
        val strings = listOf(
            "emb_app_id" to read("app id") { config.getAppId() },
            "emb_ndk_enabled" to read("ndk enabled") { config.getNdkEnabled().toString() },
            "emb_sdk_config" to read("sdk config") { config.getSdkConfig() },
            "emb_build_type" to read("build type") { config.getBuildTypeName() },
            "emb_build_flavor" to read("flavor") { config.getFlavorName()?.ifBlank { null } },
            "emb_build_id" to read("build id") { config.getBuildId() }
        ).mapNotNull { (name, value) ->
            value?.let { "    <string name=\"$name\" translatable=\"false\">${escape(it)}</string>\n" }
        }
        val file = File(dir, "values/$FILE_NAME")
        file.parentFile.mkdirs()
        file.writeText("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n${strings.joinToString("")}</resources>\n")
    }

    /**
     * Turns a getter's IllegalStateException into an IOException that names the value, so the
     * caller can tell which one was missing.
     */
    private fun read(name: String, getter: () -> String?): String? = try {
        getter()
    } catch (e: IllegalStateException) {
        throw IOException("Build info value '$name' is not available.", e)
    }

    /**
     * Escapes for a string resource: backslashes and quotes for aapt, markup characters for XML, and a leading @ or ?
     * that would otherwise make the value a reference.
     */
    private fun escape(value: String): String {
        // Backslashes go first so those added for quotes are not doubled, and & goes before < and
        // > so &lt; stays intact; e.g. a"b becomes a\"b.
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // Checked after escaping; e.g. @string/x becomes \@string/x.
        return if (escaped.startsWith("@") || escaped.startsWith("?")) "\\$escaped" else escaped
    }

    private companion object {
        const val FILE_NAME = "embrace_build_info.xml"
    }
}
