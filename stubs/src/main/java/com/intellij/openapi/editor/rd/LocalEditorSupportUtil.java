// Stand-in for the IDE platform: whether an editor is served by the frontend's own local editor support.
package com.intellij.openapi.editor.rd;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public final class LocalEditorSupportUtil {
  private static final Key<Boolean> LOCAL_EDITOR_SUPPORT = Key.create("LocalEditorSupportUtil.localEditorSupport");

  private LocalEditorSupportUtil() { }

  public static boolean isLocalEditorSupport(Editor editor) { return Boolean.TRUE.equals(editor.getUserData(LOCAL_EDITOR_SUPPORT)); }
}
