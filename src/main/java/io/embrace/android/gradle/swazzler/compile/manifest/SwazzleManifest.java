package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import wellenia.BuildConfig;

/** Holds the class and interface swazzle directives registered from the config. */
@Deprecated
public final class SwazzleManifest {

  private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

  /** Unknown directive type. */
  static final int DIRECTIVE_TYPE_UNKNOWN = 0;

  /** Class directive type. */
  static final int DIRECTIVE_TYPE_CLASS = 1;

  /** Interface directive type. */
  static final int DIRECTIVE_TYPE_INTERFACE = 2;

  private static final String FORMAT_TO_STRING =
      "{method-suffix=%s, classes=%s, interfaces=%s}";

  /** Stores all registered class directives for injection. */
  final Map<String, ClassDirective> classes;

  /** Stores all registered interface directives for injection. */
  final Map<String, InterfaceDirective> interfaces;

  /** The suffix to append to injected tracer calls. */
  final String methodSuffix;

  /** The swazzler version used to compile the manifest. */
  final String version;

  public SwazzleManifest(final Config config) throws SwazzleManifestException {

    this.classes = new HashMap<String, ClassDirective>();
    this.interfaces = new HashMap<String, InterfaceDirective>();

    // The maps are created before this check, but a null config still throws here and no manifest
    // is returned.
    Validate.notNull(config, "Config is null.");
    this.methodSuffix = config.getSwazzlerMethodSuffix();
    // The version is the plugin's own, so the blank check below can only fail if that constant is
    // changed to blank.
    this.version = BuildConfig.VERSION;

    if (StringUtils.isBlank(methodSuffix)) {
      throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
    }

    if (StringUtils.isBlank(version)) {
      throw new SwazzleManifestException("Swazzle version is null or blank.");
    }
  }

  /**
   * Builds a SwazzleManifest from the config and the known swazzle directives.
   *
   * @param config project config
   * @return a SwazzleManifest built from the config
   * @throws SwazzleManifestException if parsing any of the directives fails
   */
  public static SwazzleManifest buildManifest(Config config) throws SwazzleManifestException {
    long startTime = System.currentTimeMillis();
    SwazzleManifest manifest = new SwazzleManifest(config);

    // Directives come from the shared built-in list rather than from the config; the config
    // supplies only the method suffix.
    for (SwazzleDirective directive : SwazzleDirectivesConfigKt.getSwazzleDirectives()) {
      manifest.register(directive.getDirective());
    }

    logger.debug("Loaded swazzling rules.");
    logger.debug(String.format(
        "Swazzle manifest successfully built in %dms.", (System.currentTimeMillis() - startTime)));
    return manifest;
  }

  /**
   * Determines the directive type.
   *
   * @param directive the directive to parse. must not be null.
   * @return one of the class constants {@link #DIRECTIVE_TYPE_CLASS}, {@link
   *     #DIRECTIVE_TYPE_INTERFACE} or {@link #DIRECTIVE_TYPE_UNKNOWN} if the type cannot be
   *     determined.
   */
  static int getDirectiveType(final Map<String, Object> directive) {

    int directiveType = DIRECTIVE_TYPE_UNKNOWN;

    // A key that is present but mapped to null counts as absent; any non-null value counts,
    // whatever its type.
    if (directive.get("class") != null) {
      directiveType |= DIRECTIVE_TYPE_CLASS;
    }

    if (directive.get("interface") != null) {
      directiveType |= DIRECTIVE_TYPE_INTERFACE;
    }

    // Verify that only one bit set.
    if (Integer.bitCount(directiveType) != 1) {
      directiveType = DIRECTIVE_TYPE_UNKNOWN;
    }

    return directiveType;
  }

  /**
   * Adds the specified directive to the proper collection (classes or interfaces). If the directive
   * type cannot be determined, or the {@code Object} cannot be parsed correctly this method will
   * throw an error.
   *
   * @param directive the directive to register for tracer injection. must not be null.
   * @throws SwazzleManifestException if parsing the directive data fails
   */
  public void register(final Map<String, Object> directive) throws SwazzleManifestException {

    if (directive == null) {
      throw new IllegalArgumentException("Directive map is null.");
    }

    switch (getDirectiveType(directive)) {
      case DIRECTIVE_TYPE_CLASS:
        // The directive is handed this partly built manifest, so methodSuffix and version must
        // already be set, which the constructor guarantees.
        final ClassDirective clazz = new ClassDirective(this, directive);
        // Keyed by directive name, so a later directive with the same name replaces the earlier
        // one without warning. Interfaces below follow the same rule.
        classes.put(clazz.getName(), clazz);
        break;
      case DIRECTIVE_TYPE_INTERFACE:
        final InterfaceDirective iface = new InterfaceDirective(this, directive);
        interfaces.put(iface.getName(), iface);
        break;
      default:
        // Both-keys and no-key directives end up here, so one malformed directive aborts the whole
        // manifest build.
        throw new SwazzleManifestException("Directive type could not be determined.");
    }
  }

  /**
   * @return the classes
   */
  public Map<String, ClassDirective> getClasses() {
    // The live mutable map is returned, so callers see and can change what register adds.
    return classes;
  }

  /**
   * @return the interfaces
   */
  public Map<String, InterfaceDirective> getInterfaces() {
    return interfaces;
  }

  /**
   * @return the methodSuffix
   */
  public String getMethodSuffix() {
    return methodSuffix;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
  }
}
