package com.prinenor.fortboyard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
