package com.jaldetec.android.afterhours.free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
