// Stand-in for the IDE platform: opens addresses in the browser; with no desktop the address is logged.
package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
  private BrowserUtil() { }

  public static void browse(String url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
    }
    catch (Exception e) {
      Logger.getInstance(BrowserUtil.class).warn("Cannot open " + url, e);
      return;
    }
    Logger.getInstance(BrowserUtil.class).info("Browse: " + url);
  }
}
