package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/** A directive for the subclasses of the class named under "class". */
public final class ClassDirective extends Directive {

  public ClassDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
      throws SwazzleManifestException {
    // Fails with SwazzleManifestException when "class" is missing or blank.
    super(manifest, directive, "class");
  }
}
