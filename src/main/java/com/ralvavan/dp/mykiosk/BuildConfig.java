package com.ralvavan.dp.mykiosk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvavan.dp.mykiosk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleEurope";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "5.2.0";
  public static final String FLAVOR_api = "google";
  public static final String FLAVOR_ressources = "europe";
  public static final String AFDK_BRANCH = "feature/LG-12048_openbook_reader";
  public static final String AFDK_COMMIT = "080ac236617b5dc769023769e15f270e963e9954";
  public static final String AFDK_COMMIT_SHORT = "080ac23661";
  public static final String AFDK_VERSION = "5.2.0";
}
