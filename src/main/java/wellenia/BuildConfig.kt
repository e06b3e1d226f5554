/*
 * Holds compile-time build constants; VERSION accompanies each deprecated-config Sentry warning
 * event.
 */
package wellenia

internal object BuildConfig {
    const val VERSION = "5.9.2"
    const val ENV = "prod"
}
