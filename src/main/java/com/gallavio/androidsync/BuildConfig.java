package com.gallavio.androidsync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telus.cloudapp";
  public static final String BUILD_TYPE = "unsigned";
  public static final String FLAVOR = "stagTelus";
  public static final int VERSION_CODE = 248;
  public static final String VERSION_NAME = "2.0.2";
  // Fields from build type: unsigned
  public static final String CAPPTAIN_JAR_MD5 = "3C73BEB7F3FE44AFE75DEBE690B3486C";
  public static final String AZURE_JAR_MD5 = "136650E2A0AA10C6B0E16344704AFB56";
  // Fields from product flavor: stagTelus
  public static final String FLAVOR_environment = "stag";
  public static final String FLAVOR_primaryBrand = "Telus";
  public static final java.util.Date buildTime = new java.util.Date(1472722092185L);
}
