package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/** A directive for the implementations of the interface named under "interface". */
public final class InterfaceDirective extends Directive {

  public InterfaceDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
      throws SwazzleManifestException {
    // Fails with SwazzleManifestException when "interface" is missing or blank.
    super(manifest, directive, "interface");
  }
}
