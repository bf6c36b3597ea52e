// Stand-in for the IDE platform: runs code once an editor has loaded (editors load at once here).
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;

public final class AsyncEditorLoader {
  private AsyncEditorLoader() { }

  public static void performWhenLoaded(Editor editor, Runnable runnable) { runnable.run(); }
}
