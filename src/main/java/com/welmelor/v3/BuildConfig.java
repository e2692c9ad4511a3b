package com.welmelor.v3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
