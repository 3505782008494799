package cn.pelredex.dmr;

public final class BuildConfig {
    public static final boolean PUBLIC_EDITION = false;
    public static final String FLAVOR = "association";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.2.63-ASSOCIATION";
    public static final int VERSION_CODE = 595;
    public static final String APP_EDITION_LABEL = "协会内测版";
    public static final String APP_DISPLAY_TITLE = "业余无线电融合中枢（协会内测版）";
    public static final String DISPLAY_VERSION_LABEL = "3.2.63（协会内测版）";
    public static final String UPDATE_VERSION_URL = "https://updates.example/downloads/version.json";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.pelredex.dmr";
}
