package com.telsatro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telsatro";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "PRODGoogle";
    public static final int VERSION_CODE = 97;
    public static final String VERSION_NAME = "0.97";
    public static final String FLAVOR_ENVIRONMENT = "PROD";
    public static final String FLAVOR_PAYMENTS = "google";
    public static final boolean GOOGLE_PAYMENTS = true;
}
