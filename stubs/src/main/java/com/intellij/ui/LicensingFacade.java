// Stand-in for the IDE platform: the host's licensing state. This host has no licensing installed: there is no facade and no licence.
package com.intellij.ui;

public final class LicensingFacade {
  private LicensingFacade() { }

  /** The licensing facade, or null when no licensing is installed (always, here). */
  public static LicensingFacade getInstance() { return null; }

  public String getMetadata() { return null; }
}
