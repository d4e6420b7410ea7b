package io.sydatec.readysteadyplay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
