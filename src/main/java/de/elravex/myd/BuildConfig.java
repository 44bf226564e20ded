package de.elravex.myd;

// Field from default config.
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
