package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * One built-in swazzle directive, in the map form that the swazzle manifest registers.
 */
class SwazzleDirective(val directive: Map<String, Any>)
