package com.norbero.nfc.signer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.artfirma.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "artist";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "2026.10.28";

    public static final boolean SCREENSHOTS = false;
    public static final String ISSUER_KEYS = "f00e9cd4a57fda0a9e76bcefaf96c512ef3381a446f0bb202dbb127b0a0a189c";
    public static final boolean REQUIRE_ISSUED = false;
}
