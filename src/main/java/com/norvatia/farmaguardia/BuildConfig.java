package com.norvatia.farmaguardia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
