/*
 * Declares the built-in swazzle directives as maps keyed "interface" or "class". Each names a
 * tracer class in the SDK's swazzle package and one method by name and JVM descriptor, in the
 * shape that the manifest's Directive subclasses read.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

private const val TRACER_PACKAGE = "io.embrace.android.embracesdk.swazzle"

/**
 * The built-in directives: the Android types whose callbacks get a tracer call injected at their start.
 */
val swazzleDirectives: List<SwazzleDirective> = listOf(
    directive("interface", "android.view.View\$OnClickListener", "OnClickTracer", "onClick", "(Landroid/view/View;)V"),
    directive("interface", "android.view.View\$OnLongClickListener", "OnLongClickTracer", "onLongClick", "(Landroid/view/View;)Z"),
    directive(
        "class",
        "android.webkit.WebViewClient",
        "WebViewClientTracer",
        "onPageStarted",
        "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"
    ),
)

/**
 * kind becomes the key that the Directive subclass reads, and tracer gets the package prefix:
 * OnClickTracer becomes io.embrace.android.embracesdk.swazzle.OnClickTracer.
 */
private fun directive(kind: String, type: String, tracer: String, method: String, descriptor: String) = SwazzleDirective(
    mapOf(
        kind to type,
        "tracer" to "$TRACER_PACKAGE.$tracer",
        "methods" to listOf(mapOf("name" to method, "descriptor" to descriptor)),
    )
)
