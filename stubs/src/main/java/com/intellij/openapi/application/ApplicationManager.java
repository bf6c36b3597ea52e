// Stand-in for the IDE platform: holds the running application.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public final class ApplicationManager {
  private static volatile Application application;

  private ApplicationManager() { }

  /**
   * The first call creates an ApplicationImpl in this stub; the platform creates none here and may
   * return null.
   */
  public static Application getApplication() {
    if (application == null) {
      synchronized (ApplicationManager.class) {
        if (application == null) application = new ApplicationImpl();
      }
    }
    return application;
  }

  public static void setApplication(Application app) { application = app; }
}
