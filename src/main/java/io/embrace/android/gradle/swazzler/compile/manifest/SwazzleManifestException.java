package io.embrace.android.gradle.swazzler.compile.manifest;

/** Thrown when the swazzle manifest or one of its directives is malformed. */
public class SwazzleManifestException extends Exception {

  /**
   * Checked, so every caller that parses a manifest has to handle a malformed one.
   */
  public SwazzleManifestException(final String message) {
    super(message);
  }
}
