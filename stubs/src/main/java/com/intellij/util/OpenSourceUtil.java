// Stand-in for the IDE platform: navigates to several things at once.
package com.intellij.util;

import com.intellij.pom.Navigatable;

public final class OpenSourceUtil {
  private OpenSourceUtil() { }

  /** Navigates to each navigatable that can be navigated to. */
  public static void navigate(boolean requestFocus, Navigatable... navigatables) {
    for (Navigatable navigatable : navigatables) {
      if (navigatable != null && navigatable.canNavigate()) navigatable.navigate(requestFocus);
    }
  }
}
