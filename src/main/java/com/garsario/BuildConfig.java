package com.garsario;

public final class BuildConfig {
    public static final String APPLICATION_ID  = "com.garsario";
    public static final String BUILD_TYPE      = "debug";
    public static final int    VERSION_CODE    = 300;
    public static final String VERSION_NAME    = "1.83.2";
    public static final boolean DEBUG          = Boolean.parseBoolean("true");
}
