package com.draravel.deviantart.pro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
