// Stand-in for the IDE platform: measures text for editor layout; the instance can be replaced.
package com.intellij.openapi.editor.impl.view;

public abstract class FontLayoutService {
  private static FontLayoutService instance = new FontLayoutService() { };

  public static FontLayoutService getInstance() { return instance; }

  public static void setInstanceInternal(FontLayoutService service) { instance = service; }
}
