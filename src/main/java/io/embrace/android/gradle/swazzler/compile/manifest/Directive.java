package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A swazzle directive: the type it targets (under {@code typeKey}), the tracer class to call and the methods to
 * trace, each a map with a "name" and a JVM "descriptor".
 */
public abstract class Directive {

  private final SwazzleManifest manifest;

  private final String name;

  private final String tracer;

  /** Method name and descriptor joined, e.g. "onClick(Landroid/view/View;)V". */
  private final Set<String> methods = new HashSet<String>();

  Directive(final SwazzleManifest manifest, final Map<String, Object> directive, final String typeKey)
      throws SwazzleManifestException {
    this.manifest = manifest;
    // The name is read first, so the method errors below can name the directive.
    this.name = getString(directive, typeKey);
    this.tracer = getString(directive, "tracer");

    final Object methodList = directive.get("methods");
    // A missing, non-list or empty "methods" entry is rejected.
    if (!(methodList instanceof List) || ((List<?>) methodList).isEmpty()) {
      throw new SwazzleManifestException("Directive " + name + " lists no methods.");
    }
    for (Object method : (List<?>) methodList) {
      if (!(method instanceof Map)) {
        throw new SwazzleManifestException("Directive " + name + " has a malformed method.");
      }
      // Duplicate name/descriptor pairs collapse into one entry.
      methods.add(getString((Map<?, ?>) method, "name") + getString((Map<?, ?>) method, "descriptor"));
    }
  }

  private static String getString(final Map<?, ?> map, final String key) throws SwazzleManifestException {
    final Object value = map.get(key);
    // Null, non-string, empty or whitespace-only values are all rejected.
    if (!(value instanceof String) || StringUtils.isBlank((String) value)) {
      throw new SwazzleManifestException("Directive value \"" + key + "\" is missing or blank.");
    }
    return (String) value;
  }

  /** @return the dotted name of the targeted class or interface */
  public String getName() {
    return name;
  }

  /** @return the dotted name of the tracer class */
  public String getTracer() {
    return tracer;
  }

  public boolean hasMethod(final String methodName, final String descriptor) {
    // Exact match on name plus descriptor, so an overload with another descriptor is not traced.
    return methods.contains(methodName + descriptor);
  }

  /** @return the name of the tracer method called at the start of the given method */
  public String getTracerMethodName(final String methodName) {
    // Appends the manifest's suffix; for example, onClick becomes onClick followed by that suffix.
    return methodName + manifest.getMethodSuffix();
  }

  @Override
  public String toString() {
    return name + "->" + tracer + methods;
  }
}
