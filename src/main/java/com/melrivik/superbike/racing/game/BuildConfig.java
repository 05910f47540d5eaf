package com.melrivik.superbike.racing.game;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
