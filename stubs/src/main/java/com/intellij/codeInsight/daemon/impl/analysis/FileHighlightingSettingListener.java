// Stand-in for the IDE platform: hears that the analysis level of a file changed.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.psi.PsiElement;
import com.intellij.util.messages.Topic;

public interface FileHighlightingSettingListener {
  Topic<FileHighlightingSettingListener> SETTING_CHANGE = new Topic<>("File highlighting setting change", FileHighlightingSettingListener.class);

  void settingChanged(PsiElement root, FileHighlightingSetting setting);
}
