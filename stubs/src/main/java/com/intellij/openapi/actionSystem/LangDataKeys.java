// Stand-in for the IDE platform: data keys of the language support.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;

public class LangDataKeys extends PlatformDataKeys {
  public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
}
