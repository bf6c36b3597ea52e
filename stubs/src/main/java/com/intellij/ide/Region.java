// Stand-in for the IDE platform: the regions a user can pick, by their external names.
package com.intellij.ide;

public enum Region {
  NOT_SET("not_set"), AMERICA("america"), EUROPE("europe"), ASIA("asia"), CHINA("china");

  private final String externalName;

  Region(String externalName) { this.externalName = externalName; }

  public String externalName() { return externalName; }
}
