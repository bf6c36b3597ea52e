// Stand-in for the IDE platform: file structure popup helpers.
package com.intellij.ide.util;

import com.intellij.openapi.util.registry.Registry;

public final class FileStructureUtil {
  private FileStructureUtil() { }

  /** Whether the file structure popup is shown by the frontend (registry key file.structure.split.popup). */
  public static boolean isSplitPopupEnabled() { return Registry.is("file.structure.split.popup", false); }
}
