// Stand-in for the IDE platform: deletes modules from a project; the one module of a project here cannot be deleted.
package com.intellij.openapi.roots.ui.configuration.actions;

import com.intellij.ide.DeleteProvider;
import com.intellij.openapi.actionSystem.DataContext;

public final class ModuleDeleteProvider implements DeleteProvider {
  private static final ModuleDeleteProvider instance = new ModuleDeleteProvider();

  public static ModuleDeleteProvider getInstance() { return instance; }

  @Override
  public boolean canDeleteElement(DataContext dataContext) { return false; }

  @Override
  public void deleteElement(DataContext dataContext) { }
}
