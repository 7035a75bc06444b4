package com.zenvirio.thermometer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
