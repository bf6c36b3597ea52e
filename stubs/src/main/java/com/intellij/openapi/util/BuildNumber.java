// Stand-in for the IDE platform: a build of the IDE, as its product code and version.
package com.intellij.openapi.util;

public final class BuildNumber {
  private final String productCode;
  private final String version;

  public BuildNumber(String productCode, String version) {
    this.productCode = productCode;
    this.version = version;
  }

  /** Reads "CODE-version"; text without a dash is a version with no product code. */
  public static BuildNumber fromString(String text) {
    // Null text throws here; the platform returns null.
    int dash = text.indexOf('-');
    return dash < 0 ? new BuildNumber("", text) : new BuildNumber(text.substring(0, dash), text.substring(dash + 1));
  }

  public String getProductCode() { return productCode; }

  @Override
  public String toString() { return productCode.isEmpty() ? version : productCode + "-" + version; }
}
