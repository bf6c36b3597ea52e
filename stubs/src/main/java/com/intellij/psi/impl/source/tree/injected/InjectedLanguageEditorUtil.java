// Stand-in for the IDE platform: editors of injected languages; none are made here, so every editor is top-level.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.openapi.editor.Editor;

public final class InjectedLanguageEditorUtil {
  private InjectedLanguageEditorUtil() { }

  public static Editor getTopLevelEditor(Editor editor) { return editor; }
}
