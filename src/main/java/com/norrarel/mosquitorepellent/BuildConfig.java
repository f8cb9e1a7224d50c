package com.norrarel.mosquitorepellent;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
