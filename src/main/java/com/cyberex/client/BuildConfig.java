package com.cyberex.client;

public final class BuildConfig {

    public static final String BUILD_TYPE = "distribution";

    public static final String APPLICATION_ID = "online.legacyvpn.android";

    public static final String VERSION_NAME = "2.1.9-bezpomeh.4";

    public static final int VERSION_CODE = 269;

    /**
     * Whether the build is debug mode.
     */
    public static final boolean DEBUG = false;
}
