package com.brisaria.sukam.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
