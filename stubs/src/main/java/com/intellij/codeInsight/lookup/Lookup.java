// Stand-in for the IDE platform: the completion popup of an editor, a list of items with one selected.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiFile;

import java.util.List;

public interface Lookup extends UserDataHolder {
  Editor getEditor();

  PsiFile getPsiFile();

  List<LookupElement> getItems();

  LookupElement getCurrentItem();
}
