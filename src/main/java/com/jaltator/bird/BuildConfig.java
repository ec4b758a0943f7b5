package com.jaltator.bird;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
