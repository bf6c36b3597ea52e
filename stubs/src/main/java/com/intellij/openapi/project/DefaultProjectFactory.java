// Stand-in for the IDE platform: the default project, holding settings for new projects.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.DefaultProjectFactoryImpl;

public abstract class DefaultProjectFactory {
  public static DefaultProjectFactory getInstance() { return ApplicationManager.getApplication().getService(DefaultProjectFactoryImpl.class); }

  public abstract Project getDefaultProject();
}
