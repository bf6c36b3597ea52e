// Stand-in for the IDE platform: data keys of the language support.
package com.intellij.openapi.actionSystem;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.ide.IdeView;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;

public class LangDataKeys extends PlatformDataKeys {
  public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
  public static final DataKey<ConsoleView> CONSOLE_VIEW = DataKey.create("consoleView");
  public static final DataKey<Module> MODULE_CONTEXT = DataKey.create("context.Module");
  public static final DataKey<Module[]> MODULE_CONTEXT_ARRAY = DataKey.create("context.Module.Array");
  public static final DataKey<PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("psi.Element.array");
  public static final DataKey<PsiElement> PASTE_TARGET_PSI_ELEMENT = DataKey.create("psi.pasteTargetElement");
}
