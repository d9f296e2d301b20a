package com.daltator.wififree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
