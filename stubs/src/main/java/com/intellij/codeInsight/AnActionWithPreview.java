// Stand-in for the IDE platform: an action that can show what it would do.
package com.intellij.codeInsight;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;

public interface AnActionWithPreview {
  IntentionPreviewInfo getPreview();
}
