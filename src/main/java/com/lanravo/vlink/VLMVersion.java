package com.lanravo.vlink;

public class VLMVersion {
  private static final int MAJOR_VERSION = 4;
  /**
   * This is a double, so it prints as "1.0". VERSION_STRING is therefore "4.1.0 Build 123".
   */
  private static final double MINOR_VERSION = 1.0;
  
  private static final int BUILD_VERSION =123;
  private static final String RELEASE_ADD_STR = "";
  private static final String VERSION_STRING =
  MAJOR_VERSION + "." + MINOR_VERSION + " Build " + BUILD_VERSION + RELEASE_ADD_STR;
  
  /**
   * Constructor. Only inherits can access
   */
  protected VLMVersion() {
  }
  /**
   * Returns a string representation of this version
   * @return the version string
   */
  public String toString() {
    return getVersion();
  }
  /**
   * Returns the version number.
   * @return the version string
   */
  public static String getVersion() {
    return VERSION_STRING;
  }
  
  public static String getReleaseAdditionalString() {
    return RELEASE_ADD_STR;
  }
  
  public static int getMajorVersion() {
    return MAJOR_VERSION;
  }
  
  public static double getMinorVersion() {
    return MINOR_VERSION;
  }
  
  public static int getBuildVersion() {
    return BUILD_VERSION;
  }
  
}
