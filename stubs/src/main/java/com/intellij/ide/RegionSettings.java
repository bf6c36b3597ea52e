// Stand-in for the IDE platform: the region the user picked.
package com.intellij.ide;

public final class RegionSettings {
  private static volatile Region region = Region.NOT_SET;

  private RegionSettings() { }

  public static Region getRegion() { return region; }

  public static void setRegion(Region value) { region = value; }
}
