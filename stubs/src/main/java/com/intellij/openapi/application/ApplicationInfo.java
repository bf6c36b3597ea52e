// Stand-in for the IDE platform: what the running IDE is; its build is named by the ide.build property (product code, a dash, the version).
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public final class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() { return INSTANCE; }

  public BuildNumber getBuild() { return BuildNumber.fromString(System.getProperty("ide.build", "SB-1.0")); }
}
