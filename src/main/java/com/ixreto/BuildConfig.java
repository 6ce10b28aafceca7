package com.ixreto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
