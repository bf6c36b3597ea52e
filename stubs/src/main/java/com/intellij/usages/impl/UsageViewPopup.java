// Stand-in for the IDE platform: the usage view behind the Show Usages popup.
package com.intellij.usages.impl;

import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageViewPresentation;
import kotlinx.coroutines.CoroutineScope;

public class UsageViewPopup extends UsageViewImpl {
  public UsageViewPopup(Project project, CoroutineScope coroutineScope) { super(project, coroutineScope, new UsageViewPresentation()); }
}
