/*
 * Parses three media types once into shared fields, exposed to Java as static fields;
 * toMediaTypeOrNull gives null for a string it cannot parse, hence the nullable types.
 */
package io.embrace.android.gradle.swazzler.constant

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

object HttpConstants {
    @JvmField
    val MEDIA_TYPE_TEXT_PLAIN: MediaType? = "text/plain".toMediaTypeOrNull()

    @JvmField
    val MEDIA_TYPE_OCTET_STREAM: MediaType? = "application/octet-stream".toMediaTypeOrNull()

    @JvmField
    val MEDIA_TYPE_JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
}
